// Stand-in for DataFixerUpper: combines several App values into one.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu> {
    <A> App<F, A> point(A value);

    /** Stand-in: combines the parts; the combiner gets their values in order. */
    <R> App<F, R> lift(List<? extends App<F, ?>> parts, Function<Object[], R> combiner);
}
