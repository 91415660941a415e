package com.cydevia.core.util.collection;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
 * An efficient {@link ListIterator} over large collection of items. Available methods substantially corresponds to the {@link ListIterator}
 * interface. This iterator doesn't allow changes to the underling collection.
 * 
 */
public abstract class AbstractPagedIterator implements ListIterator {
  private static Logger log = Logger.getLogger(AbstractPagedIterator.class);

  // Collection the Iterator operates on
  private final Collection col;

  // Page size to load
  private final int pageSize;

  // Current page loaded
  private int currentPage = -1;

  /**
   * position equals previousIndex(). positionInPage is the index of that same element within page,
   * and is -1 when the cursor sits before the page's first item.
   */
  private int position = -1;
  private int positionInPage = -1;

  // Current page items. Zero-based.
  private List page = null;

  // Previous page items. Zero-based.
  private List prevPage = null;

  // Next page items. Zero-based.
  private List nextPage = null;

  /**
   * Creates new AbstractPagedIterator
   * 
   * @param col
   *          Collection that the ListIterator operates on
   * @param pageSize
   *          Page size to load
   */
  public AbstractPagedIterator(Collection col, int pageSize) {
    // Page arithmetic multiplies and divides by pageSize, so zero or a negative size is rejected.
    if (pageSize <= 0) {
      throw new IllegalArgumentException("Page size must be positive: " + pageSize);
    }
    this.col = col;
    this.pageSize = pageSize;
  }

  /**
   * Overrides to indicate if the collection, which is operated by the iterator, has been changed and further collection operations aren't available.
   */
  protected void checkCollection() {
    // nothing
  }

  /**
   * Will be called to get list of items from the underlying collection.
   * 
   * @param idxFrom
   *          items range start index, inclusive, zero-based
   * @param idxTo
   *          items range end index, exclusive, zero-based
   */
  protected abstract List getPage(int idxFrom, int idxTo);

  // Returns the page with the given zero-based page number.
  protected List getPage(int pageNum) {
    if (log.isDebugEnabled()) {
      log.debug(" -- getPage: " + pageNum + " (position=" + position + ")");
    }

    // Example: pageSize 50 and pageNum 2 request items 100 (inclusive) to 150 (exclusive). A page
    // past the end must come back empty, because hasNext() treats an empty page as the end.
    int idxFrom = pageSize * pageNum;
    int idxTo = idxFrom + pageSize;
    List result = getPage(idxFrom, idxTo);
    if (log.isDebugEnabled()) {
      log.debug(" -- page size: " + result.size());
    }
    return result;
  }

  public boolean hasNext() {
    if (log.isDebugEnabled()) {
      log.debug(" -- hasNext (position=" + position + ")?");
    }

    checkCollection();

    // Nothing is fetched until the first hasNext(), next() or previous() call, which loads page 0.
    if (currentPage == -1) {
      currentPage = 0;
      positionInPage = -1;
      page = getPage(currentPage);
    }

    boolean hasNext;
    if (positionInPage == -1) {
      hasNext = !page.isEmpty();
    } else if (page.size() - 1 > positionInPage) {
      hasNext = true;
    } else {
      // At the end of the current page, the following page is fetched ahead and kept in nextPage,
      // so next() uses it without a second fetch.
      if (nextPage == null) {
        nextPage = getPage(currentPage + 1);
      }
      hasNext = !nextPage.isEmpty();
    }

    if (log.isDebugEnabled()) {
      log.debug(" -- " + hasNext);
    }
    return hasNext;
  }

  public boolean hasPrevious() {
    if (log.isDebugEnabled()) {
      log.debug(" -- hasPrevious (position=" + position + ")?");
    }

    checkCollection();

    boolean hasPrevious = position >= 0;
    if (log.isDebugEnabled()) {
      log.debug(" -- " + hasPrevious);
    }
    return hasPrevious;
  }

  public int nextIndex() {
    if (log.isDebugEnabled()) {
      log.debug(" -- nextIndex: " + (position + 1));
    }

    checkCollection();

    return position + 1;
  }

  public int previousIndex() {
    if (log.isDebugEnabled()) {
      log.debug(" -- previousIndex: " + position);
    }

    checkCollection();

    return position;
  }

  public Object next() {
    if (log.isDebugEnabled()) {
      log.debug(" -- next (position=" + position + ")");
    }

    checkCollection();

    if (currentPage == -1) {
      currentPage = 0;
      positionInPage = -1;
      page = getPage(currentPage);
    }

    Object next;
    // No end check is done here. Callers must call hasNext() first, because an empty page makes
    // get(0) fail.
    if (positionInPage == -1) {
      positionInPage = 0;
      if (log.isDebugEnabled()) {
        log.debug("positionInPage: " + positionInPage);
      }
      next = page.get(0);
    } else if (page.size() - 1 > positionInPage) {
      positionInPage++;
      if (log.isDebugEnabled()) {
        log.debug("positionInPage: " + positionInPage);
      }
      next = page.get(positionInPage);
    } else {
      // The page being left is kept in prevPage, so stepping back over the boundary needs no
      // refetch. Only one page is cached on each side.
      prevPage = page;
      if (nextPage != null) {
        page = nextPage;
        nextPage = null;
      } else {
        page = getPage(currentPage + 1);
      }
      currentPage++;
      positionInPage = 0;
      if (log.isDebugEnabled()) {
        log.debug("positionInPage: " + positionInPage);
      }
      next = page.get(0);
    }

    position++;

    if (log.isDebugEnabled()) {
      log.debug(" -- " + next);
    }
    return next;

  }

  public Object previous() {
    if (log.isDebugEnabled()) {
      log.debug(" -- previous (position=" + position + ")");
    }

    checkCollection();

    if (currentPage == -1) {
      currentPage = 0;
      positionInPage = -1;
      page = getPage(currentPage);
    }

    Object previous;
    // positionInPage is the element left of the cursor. It is returned, and the cursor then moves
    // before it.
    if (positionInPage >= 0) {
      if (log.isDebugEnabled()) {
        log.debug("positionInPage: " + positionInPage);
      }
      previous = page.get(positionInPage);
      positionInPage--;
    } else {
      // Crossing back a page: the current page becomes nextPage, and the cursor starts after the
      // previous page's last item.
      nextPage = page;
      if (prevPage != null) {
        page = prevPage;
        prevPage = null;
      } else {
        page = getPage(currentPage - 1);
      }
      currentPage--;
      positionInPage = page.size() - 1;
      if (log.isDebugEnabled()) {
        log.debug("positionInPage: " + positionInPage);
      }
      previous = page.get(positionInPage);
      positionInPage--;
    }
    position--;

    if (log.isDebugEnabled()) {
      log.debug(" -- " + previous);
    }

    return previous;
  }

  public Object first() {
    if (log.isDebugEnabled()) {
      log.debug(" -- first (position=" + position + ")");
    }

    checkCollection();

    // The fetch is skipped when page 0 is already loaded. Otherwise both neighbour caches are
    // dropped, since they no longer border the new page.
    if (currentPage != 0) {
      prevPage = null;
      nextPage = null;
      page = getPage(0);
      currentPage = 0;
    }
    // The cursor is left on the returned element, so a following next() returns element 1.
    position = 0;
    positionInPage = 0;
    Object first = page.get(0);

    if (log.isDebugEnabled()) {
      log.debug(" -- " + first);
    }

    return first;
  }

  public Object last() {
    if (log.isDebugEnabled()) {
      log.debug(" -- last (position=" + position + ")");
    }

    checkCollection();

    // Example: col.size() 120 and pageSize 50 give lastIdx 119, which falls on page 2 holding 20
    // items. An empty collection gives lastIdx -1, which maps to page 0.
    int colSize = col.size();
    int lastIdx = colSize - 1;
    int lastPageNum = getPageNum(lastIdx);

    if (currentPage != lastPageNum) {
      prevPage = null;
      nextPage = null;
      page = getPage(lastPageNum);
      currentPage = lastPageNum;
    }
    position = colSize - 1;
    positionInPage = page.size() - 1;
    Object last = page.get(positionInPage);

    if (log.isDebugEnabled()) {
      log.debug(" -- " + last);
    }

    return last;
  }

  /**
   * Gets arbitrary list item by index. The iterator will be changed then.
   * 
   * @param idx
   *          index of list item, zero-based.
   * @return Object from collection with requested index
   */
  public Object element(int idx) {
    if (log.isDebugEnabled()) {
      log.debug(" -- element: " + idx + " (position=" + position + ")");
    }

    checkCollection();

    // The old state is saved so that an index outside the loaded page can restore the cursor and
    // return null.
    int oldCurrentPage = currentPage;
    List oldPage = page;
    int oldPosition = position;
    int oldPositionInPage = positionInPage;

    int pageNum = getPageNum(idx);
    if (currentPage != pageNum) {
      page = getPage(pageNum);
      currentPage = pageNum;
      nextPage = null;
      prevPage = null;
    }

    Object element;
    position = idx;
    // Example: idx 130 with pageSize 50 gives page 2, offset 30. A negative idx gives a negative
    // offset, which the range check catches.
    positionInPage = idx % pageSize;
    if (positionInPage >= 0 && positionInPage < page.size()) {
      element = page.get(positionInPage);
    } else {
      currentPage = oldCurrentPage;
      page = oldPage;
      position = oldPosition;
      positionInPage = oldPositionInPage;
      element = null;
    }

    if (log.isDebugEnabled()) {
      log.debug(" -- position=" + position + ": " + element);
    }
    return element;
  }

  private int getPageNum(int idx) {
    return idx / pageSize;
  }

  public void add(Object o) {
    throw new UnsupportedOperationException();
  }

  public void set(Object o) {
    throw new UnsupportedOperationException();
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
