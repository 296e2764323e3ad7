/*
 * Produces a seeded random ordering of entries in which heavier weights tend to come earlier, for
 * group and command entries alike.
 */
package com.galritra.corestructuresx.generation;

import com.galritra.corestructuresx.pack.CommandEntry;
import com.galritra.corestructuresx.pack.GroupEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.ToIntFunction;

public final class WeightedSelector {
    public List<GroupEntry> weightedOrder(List<GroupEntry> entries, long seed) {
        return weightedOrderBy(entries, GroupEntry::weight, seed);
    }

    public List<CommandEntry> weightedCommandOrder(List<CommandEntry> entries, long seed) {
        return weightedOrderBy(entries, CommandEntry::weight, seed);
    }

    private static <T> List<T> weightedOrderBy(List<T> entries, ToIntFunction<T> weightFunction, long seed) {
        List<WeightedCandidate<T>> candidates = new ArrayList<>();
        Random random = new Random(seed);
        for (T entry : entries) {
            // nextDouble can return zero, whose log is infinite; the floor keeps the key finite.
            double uniform = Math.max(1.0E-6, random.nextDouble());
            // Each key is an exponential draw divided by the weight and the sort puts small keys
            // first, so a weight of 4 shrinks the typical key fourfold. The same seed and list
            // always give the same order.
            double key = -Math.log(uniform) / weightFunction.applyAsInt(entry);
            candidates.add(new WeightedCandidate<>(entry, key));
        }
        candidates.sort(Comparator.comparingDouble(WeightedCandidate::priority));
        return candidates.stream().map(WeightedCandidate::entry).toList();
    }

    private record WeightedCandidate<T>(T entry, double priority) {
    }
}
