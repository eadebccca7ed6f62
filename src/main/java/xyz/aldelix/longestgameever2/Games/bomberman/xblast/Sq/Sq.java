/*
 * Defines a lazy, possibly infinite sequence and the factories that start one: empty, an endless
 * constant, a repeat that limits a constant, and a chain made by applying a function again and
 * again.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq;

import com.annimon.stream.function.Predicate;
import com.annimon.stream.function.UnaryOperator;

public interface Sq<T> {

    static <T> Sq<T> empty(){
        return new EmptySq<T>();
    }

    static <T> Sq<T> constant(T v){
        return new NonEmptySq<T>(v) {
            @Override
            public T findFirst(Predicate<T> p) {
                return dropWhile(Predicate.Util.negate(p)).head();
            }

            @Override
            public Sq<T> tail() {
                // Returning itself makes the sequence endless.
                return this;
            }
        };
    }

    static <T> Sq<T> repeat(int n, T v){
        if (n < 0)
            throw new IllegalArgumentException("negative number of repetitions: " + n);
        // repeat(2, v) yields v, v, then empty; n of 0 gives the empty sequence.
        return constant(v).limit(n);
    }

    static <T> Sq<T> iterate(final T start, final UnaryOperator<T> next){
        return new NonEmptySq<T>(start) {
            @Override
            public Sq<T> tail() {
                // Each tail() call applies next anew, with no caching; from 1 with doubling this
                // gives 1, 2, 4.
                return Sq.iterate(next.apply(start), next);
            }

            @Override
            public T findFirst(Predicate<T> p) {
                return dropWhile(Predicate.Util.negate(p)).head();
            }
        };
    }

    T head();
    Sq<T> tail();
    Sq<T> limit(int n);
    Sq<T> concat(Sq<T> that);
    Sq<T> dropWhile(Predicate<T> p);
    T findFirst(Predicate<T> p);
    boolean isEmpty();
    Sq<T> takeWhile(Predicate<T> p);

}
