/*
 * The empty end of a lazy Sq sequence: it has no head or tail, returns itself from limit,
 * dropWhile and takeWhile, and hands concat straight to the other sequence.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq;

import com.annimon.stream.function.Predicate;

import java.util.NoSuchElementException;

final class EmptySq<T> implements Sq<T>{
    @Override
    public T head() {
        // Head and tail both throw NoSuchElementException, so a traversal must stop when isEmpty
        // is true.
        throw new NoSuchElementException();
    }

    @Override
    public Sq<T> tail() {
        throw new NoSuchElementException();
    }

    @Override
    public Sq<T> limit(int n) {
        if (n < 0)
            throw new IllegalArgumentException("negative limit length: " + n);
        return this;

    }

    @Override
    public Sq<T> concat(Sq<T> that) {
        return that;
    }

    @Override
    public Sq<T> dropWhile(Predicate<T> p) {
        return this;
    }

    @Override
    public T findFirst(Predicate<T> p) {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Sq<T> takeWhile(Predicate<T> p) {
        return this;
    }

}
