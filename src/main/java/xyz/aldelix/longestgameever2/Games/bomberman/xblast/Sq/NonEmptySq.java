/*
 * Holds the single head of a lazy sequence; anonymous subclasses supply tail and findFirst. limit,
 * takeWhile and concat return a new node with the same head whose tail applies the same operation
 * to this node's tail, so later elements are built only when they are read.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq;

import com.annimon.stream.function.Predicate;

abstract class NonEmptySq<T> implements Sq<T> {

    private final T head;

    public NonEmptySq(T head) {
        this.head = head;
    }

    @Override
    public T head() {
        return head;
    }

    @Override
    public Sq<T> limit(final int n) {
        if (n < 0)
            throw new IllegalArgumentException("negative limit length: " + n);
        // limit(2) on 1, 2, 3 keeps 1; its tail is limit(1) of the rest, which keeps 2; that
        // node's tail is limit(0) and so empty.
        return n == 0 ? new EmptySq<T>() : new NonEmptySq<T>(head) {
            @Override
            public Sq<T> tail() {
                return NonEmptySq.this.tail().limit(n - 1);
            }

            @Override
            public T findFirst(Predicate<T> p) {
                // If no element matches, dropWhile reaches an empty sequence and head() throws
                // NoSuchElementException.
                return dropWhile(Predicate.Util.negate(p)).head();
            }
        };

    }

    @Override
    public Sq<T> takeWhile(final Predicate<T> p) {
        return !p.test(head) ? new EmptySq<>() : new NonEmptySq<T>(head) {
            @Override
            public Sq<T> tail() {
                return NonEmptySq.this.tail().takeWhile(p);
            }

            @Override
            public T findFirst(Predicate<T> p) {
                return dropWhile(Predicate.Util.negate(p)).head();
            }
        };
    }

    @Override
    public Sq<T> dropWhile(Predicate<T> p) {
        // Recurses once per dropped element, reading tails eagerly until one element fails p.
        return p.test(head) ? tail().dropWhile(p) : this;

    }

    @Override
    public Sq<T> concat(final Sq<T> that) {
        return new NonEmptySq<T>(head) {
            @Override
            public Sq<T> tail() {
                return NonEmptySq.this.tail().concat(that);
            }

            @Override
            public T findFirst(Predicate<T> p) {
                return dropWhile(Predicate.Util.negate(p)).head();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

}
