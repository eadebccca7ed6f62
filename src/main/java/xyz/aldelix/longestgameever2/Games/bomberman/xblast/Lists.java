package xyz.aldelix.longestgameever2.Games.bomberman.xblast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Lists class is an utility class: it provides several
 * methods that can be used to manipulate lists.
 */
public final class Lists {
  
  /**
   * Prevents instantiation of the Lists class.
   */
  private Lists() {
  }
  
  /**
   * Returns a list containing all the elements of the given list,
   * appended with the elements of the given list in reverse order,
   * excluding the last element. For example, for the list {@code {A,B,C}}
   * the result would be {@code {A,B,C,B,A}}.
   * 
   * @param mirrorable
   *            the list to mirror.
   * @return a mirrored list.
   * @throws IllegalArgumentException
   *             if the given list is empty.
   * @param <T> the type contained in the list.
   */
  public static <T> List<T> mirrored(List<T> mirrorable) {
      // Required because subList(0, size - 1) below would get an end index of -1.
      if (mirrorable.isEmpty()) {  //empty check
          throw new IllegalArgumentException("The list to mirror cannot be empty!");
      }
      List<T> result = new ArrayList<>(mirrorable);
      // The last element is left out so it appears once, as the pivot; {A} gives {A}.
      List<T> cpyList = new ArrayList<>(mirrorable.subList(0, mirrorable.size() -1));
      Collections.reverse(cpyList);
      result.addAll(cpyList);
      return result;
  }
  
  /**
   * Returns a list of all the membership permutations of
   * the given list. For example, for the input {@code {A,B,C}}
   * the result is {@code {{CBA},{BCA},{BAC},{CAB},{ACB},{ABC}}}
   * (not necessarily in this order).
   * 
   * @param perm
   *            the list to permute.
   * @param <T> The type of the elements contained in the list and its permutations.
   * @return the list of all the permutations.
   */
  public static <T> List<List<T>> permutations(List<T> perm) {
      // The empty list has exactly one permutation, the empty list, which seeds the recursion.
      if(perm .size() == 0) {
          List<List<T>> baseCase = new ArrayList<List<T>>();
          baseCase.add(Collections.<T>emptyList());
          return baseCase;
      }

      List<T> lessList = new ArrayList<T>(perm);
      T val = lessList.remove(0);

      List<List<T>> permList = new ArrayList<List<T>>();

      for(List<T> lst : permutations(lessList)) {
          // i reaches size inclusive so val is also put at the end; n+1 positions per shorter
          // permutation yield n! lists, e.g. 6 for 3 elements. Repeated input elements give
          // repeated permutations.
          for(int i = 0 ; i <= lst .size() ; i++) {
              List<T> work = new ArrayList<T>(lst);
              work.add(i ,val);
              permList.add(work);
          }
      }
      return permList;
  }
}
