package com.obmerex.cte.base;

/**
 * @see IndexedCompoundedElement
 */
public class IndexedDataCollection extends IndexedCompoundedElement {

   /**
    * This constructor initializes the collection vector.
    */
   public IndexedDataCollection() {
      // Adds nothing to the parent. Calling clone() on it still yields a plain
      // IndexedCompoundedElement.
      super();
   }

   /**
    * This constructor initializes the collection vector and sets the name
    * of this collection.
    *
    * @param sName Name of this collection set.
    */
   public IndexedDataCollection(String sName) {
      super(sName);
   }

}
