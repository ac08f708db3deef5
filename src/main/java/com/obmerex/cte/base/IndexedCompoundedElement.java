package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.BizDataState;
import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * This class represents an indexed collection of data elements. Each of the
 * elements in this collection does not have to be of the same type; elements
 * are addressed by their integer position.
 * 
 */
public class IndexedCompoundedElement extends CompoundedElement {

   /**
    * Holds the members in position order. getElementAt casts each entry to DataElement, so only
    * DataElement instances belong here. Package visibility lets same-package code reach the vector
    * directly.
    */
   Vector  elements;

   /**
    * This constructor initializes the collection vector.
    */
   public IndexedCompoundedElement() {
      super();
      elements = new Vector(10);
      // tagName is the element name written by toString(int), giving <iColl id=...>.
      tagName = "iColl";
   }

   /**
    * This constructor initializes the collection vector and sets the name
    * of this collection.
    *
    * @param sName Name of this collection set.
    */
   public IndexedCompoundedElement(String sName) {
      super(sName);
      elements = new Vector(10);
      tagName = "iColl";
   }

   /**
    * This method adds an existing DataElement object to the indexed collection
    *
    * @param element DataElement to be added to this indexed collection
    */
   public void addElement(DataElement element) {
      elements.addElement(element);
      // Only the element that brings the collection to exactly one member has its first-element
      // flag touched; later additions leave theirs unchanged.
      if (getSize() == 1) {
         if (element.isIcollFirstElement == false) {
            element.isIcollFirstElement = true;
         } else {
            element.isIcollFirstElement = false;
         }
      }
   }

   /**
    * This method adds an existing object to the collection. The object must
    * be an instance of DataElement.
    *
    * @param element DataElement object to be added to this indexed
    *  collection set.
    */
   public void addElement(PersistentObject element) {
      elements.addElement(element);
      // Unlike the DataElement overload, this always sets the flag to true on the first member.
      if (getSize() == 1) {
         ((DataElement)element).isIcollFirstElement = true;
      }
   }

   /**
    * This method returns the element located at specified index.
    * @param idx position of the element in the indexed collection element
    *  (exception thrown if this does not exist).
    * @return the object located at the desired index location.
    */
   public DataElement getElement(int idx) throws CTEObjectNotFoundException {
      return getElementAt(idx);
   }

   /**
    * This method returns the element located at the specified index.
    *
    * @param idx position of the element in the indexed collection.
    *
    * @return the object located at the desired index location.
    */
   public DataElement getElementAt(int idx) throws CTEObjectNotFoundException {
      try {
         // Any failure is reported as CTEObjectNotFoundException: a negative index, an index at or
         // past the size, or a non-DataElement entry.
         return (DataElement) elements.elementAt(idx);
      } catch (Exception e) {
         throw new CTEObjectNotFoundException(
             "Indexed collection " + getName()
                 + " does not have element " + idx);
      }
   }

   /**
    * This method returns the number of elements in this indexed collection.
    *
    * @return an integer value of the count of element in this indexed
    *  collection set.
    */
   public int getSize() {
      return elements.size();
   }

   /**
    * This method reads and loads the attributes and tag parts of an xml node
    * into this collection.
    *
    * @param aNode xml node point structure.
    * 
    * @throws CTEException 
    */
   public Object persistentFrom(Node aNode) throws CTEException {
      super.persistentFrom(aNode);
      return this;
   }

   /**
    * This method removes all elements from this collection.
    */
   public void removeAll() {
      elements.removeAllElements();
   }

   /**
    * This method removes the object at the specified index
    *
    * @param idx index of the object (an exception is thrown if it does not exist)
    */
   public void removeElementAt(int idx) {
      // Vector.remove throws ArrayIndexOutOfBoundsException for a bad index, and it is not
      // wrapped. Removing index 0 does not move the first-element flag to the new head.
      elements.remove(idx);
   }

   /**
    * This method replaces the element located at the specified index with new
    * object. The indexed collection vector must have an element at idx
    * location. If the idx >= # of element in the vector, then an exception is
    * thrown and new element is not put into place. This method is equivalent
    * to the collection's setElementAt.
    *
    * @param idx position of the element in the indexed collection element
    *            (exception thrown if this does not exist)
    * @param newDataElement new object to be put in placed at position idx.
    */
   public void replaceElementAt(int idx, DataElement newDataElement) {
      // Vector.setElementAt takes the object first and the index second.
      elements.setElementAt(newDataElement, idx);
   }

   /**
    * This method returns the number of element in this collection set.
    *
    * @return an integer value of the count of element in this indexed
    *  collection set.
    */
   public int size() {
      return elements.size();
   }

   /**
    * This method returns the string representation of this indexed
    * collection object. The representation follow this format:
    * <iColl id="{icoll name}">
    *   {string representation of each element}
    * </iColl>
    *
    * @return string of an xml presentation of the data element's name,
    *  type and value.
    */
   public String toString() {
      return toString(0);
   }

   /**
    * This method returns the indicator of whether this object is already used.
    *
    * @return the used flag.
    */
   private boolean isUsed() {
      return used;
   }

   /**
    * This method sets whether the collection has been used before or not.
    *
    * @param newUsed indicator as to whether this collection  has been used
    *  before.
    */
   private void setUsed(boolean newUsed) {
      used = newUsed;
   }

   private boolean used = false;

   public Object clone() throws CloneNotSupportedException {
      try {
         BizRuleDefinition bizRuleDef = this.getBizRuleDefinition();
         if (bizRuleDef != null) {
            try {
               // A business rule definition takes over the copying entirely. Its
               // CTEBizRuleException surfaces as CloneNotSupportedException.
               return (IndexedCollection) bizRuleDef.cloneFromObject(this);
            } catch (CTEBizRuleException ex) {
               throw new CloneNotSupportedException(
                   "CTEBizRuleException trying to clone indexed collection");
            }
         } else {
            // The copy is always a plain IndexedCompoundedElement with the iColl tag, whatever the
            // runtime class of this object.
            IndexedCompoundedElement clonedColl = new IndexedCompoundedElement();
            clonedColl.setName(getName());
            // The rule definition reference is shared. State, parameters and every element are
            // copied.
            clonedColl.setBizRuleDefinition(getBizRuleDefinition());
            if (this.getState() != null)
               clonedColl.setState((BizDataState) this.getState().clone());
            if (this.getParameters() != null)
               clonedColl.setParameters(CTEConstance.cloneHashtable(this.getParameters()));
            for (int i = 0; i < getSize(); i++) {
               clonedColl.addElement((DataElement) getElementAt(i).clone());
            }
            return clonedColl;
         }
      } catch (Exception e) {
         // Any failure while copying, including an element clone error, becomes
         // CloneNotSupportedException with the original message.
         throw new CloneNotSupportedException(e.getMessage());
      }
   }

   /**
    * The name has the form "index.rest" and is split at the first dot only. "2.amount" reads
    * element 2 and looks up "amount" in it, and "0.a.b" passes "a.b" to a nested collection. A
    * plain member must be named exactly by the rest.
    */
   public Object getValueAt(String name) throws CTEObjectNotFoundException {
      int idx = name.indexOf(".");
      if (idx == -1) {
         throw new CTEObjectNotFoundException(
             "int indexed collection " + getName()
                 + " data element named " + name + "not found");
      } else {
         int index = -1;
         try {
            // A non-numeric prefix is reported as not found. A negative number parses and then
            // fails in getElementAt.
            index = Integer.parseInt(name.substring(0, idx));
         } catch (Exception e) {
            throw new CTEObjectNotFoundException(
                "int indexed collection " + getName()
                    + " data element named " + name + "not found");
         }
         DataElement tmpD = getElementAt(index);
         String subName = name.substring(idx + 1);
         if (tmpD instanceof CompoundedElement)
            return ((CompoundedElement) tmpD).getValueAt(subName);
         else if (tmpD.getName() != null && tmpD.getName().equals(subName))
            return tmpD.getValue();
         else
            throw new CTEObjectNotFoundException(
                "int indexed collection " + getName()
                    + " data element named " + name + "not found");
      }
   }

   /**
    * Follows the same path rules as getValueAt. The value is stored in the member it reaches; no
    * new member is created.
    */
   public void setValueAt(String name, Object value)
       throws CTEObjectNotFoundException, CTEBizRuleException {
      int idx = name.indexOf(".");
      if (idx == -1) {
         throw new CTEObjectNotFoundException(
             "int indexed collection " + getName()
                 + " data element named " + name + " not found");
      } else {
         int index = -1;
         try {
            index = Integer.parseInt(name.substring(0, idx));
         } catch (Exception e) {
            throw new CTEObjectNotFoundException(
                "int indexed collection " + getName()
                    + " data element named " + name + " not found");
         }
         DataElement tmpD = getElementAt(index);
         String subName = name.substring(idx + 1);
         if (tmpD instanceof CompoundedElement)
            ((CompoundedElement) tmpD).setValueAt(subName, value);
         else if (tmpD.getName() != null && tmpD.getName().equals(subName))
            tmpD.setValue(value);
         else
            throw new CTEObjectNotFoundException(
                "int indexed collection " + getName()
                    + " data element named " + name + " not found");
      }
   }

   public DataElement getElementAt(String name)
       throws CTEObjectNotFoundException {
      if (name == null)
         throw new CTEObjectNotFoundException(
             "int indexed collection " + getName()
                 + " data element named " + name + " not found");
      int idx = name.indexOf(".");
      if (idx == -1) {
         throw new CTEObjectNotFoundException(
             "int indexed collection " + getName()
                 + " data element named " + name + " not found");
      } else {
         int index = -1;
         try {
            index = Integer.parseInt(name.substring(0, idx));
         } catch (Exception e) {
            throw new CTEObjectNotFoundException(
                "int indexed collection " + getName()
                    + " data element named " + name + " not found");
         }
         DataElement tmpD = getElementAt(index);

         // Returns the member itself rather than its value, using the same path rules as
         // getValueAt.
         if (tmpD instanceof CompoundedElement)
             return ((CompoundedElement) tmpD).getElementAt(name.substring(idx + 1));
         else if (tmpD.getName() != null && tmpD.getName().equals(name.substring(idx + 1)))
             return tmpD;
         else
            throw new CTEObjectNotFoundException(
                "int indexed collection " + getName()
                    + " data element named " + name + " not found");
      }
   }

   /**
    * Works like getElementAt(String), but grows the collection on demand instead of failing at a
    * missing index.
    */
   public DataElement getElementExt(String name)
       throws CTEObjectNotFoundException {
      if (name == null)
         throw new CTEObjectNotFoundException(
             "int indexed collection " + getName()
                 + " data element named " + name + " not found");
      int idx = name.indexOf(".");
      if (idx == -1) {
         throw new CTEObjectNotFoundException(
             "int indexed collection " + getName()
                 + " data element named " + name + " not found");
      } else {
         int index = -1;
         try {
            index = Integer.parseInt(name.substring(0, idx));
         } catch (Exception e) {
            throw new CTEObjectNotFoundException(
                "int indexed collection " + getName()
                    + " data element named " + name + " not found");
         }
         CompoundedElement retData = null;
         // missing positions are filled with new keyed collections
         if (index >= getSize()) {
            // For example, with 1 member and the name "3.x", positions 1, 2 and 3 get new
            // KeyedCollections, and "x" is resolved in the one at position 3.
            for (int k = getSize(); k <= index; k++) {
               CompoundedElement tmpK = null;
               tmpK = new KeyedCollection();
               this.addElement(tmpK);
               if (k == index) {
                  return tmpK.getElementExt(name.substring(idx + 1));
               }
            }
         }
         // An existing member that is not a CompoundedElement makes this cast throw
         // ClassCastException. A negative index fails in getElement.
         return ((CompoundedElement) getElement(index)).getElementExt(name.
             substring(idx + 1));
      }
   }

   public List getElements() {
        // This returns the live backing Vector, not a copy. Changes made through it bypass the
        // first-element flag handling in addElement.
        return elements;
   }

   public String toString(int tabCount) {
      String tmp = "";
      // tabs keeps this level's indentation for the closing tag. It stays empty when tabCount is
      // 0.
      String tabs = "";
      for (int i = 0; i < tabCount; i++) {
         tmp = tmp + "\t";
         tabs = tmp;
      }
      tmp =
          tmp + "<" + tagName + " id= \"" + getName() + "\">" +
          "\n";
      // Members are written one tab deeper than this collection. For example, at level 2 both tags
      // get two tabs and each member is asked for level 3.
      tabCount++;
      for (int i = 0; i < elements.size(); i++) {
          DataElement element = (DataElement) elements.elementAt(i);
         tmp = tmp + element.toString(tabCount);
      }
      tmp = tmp + tabs + "</" + tagName + ">" + "\n";
      return tmp;
   }

   public boolean equals(Object obj) {
      // Any IndexedCompoundedElement subclass can compare equal. Only the size and the members by
      // position are compared, not the names, state or parameters.
      if (obj == null || !(obj instanceof IndexedCompoundedElement)) {
         return false;
      } else {
         IndexedCompoundedElement tmp = (IndexedCompoundedElement) obj;
         if (size() != tmp.size()) {
            return false;
         }
         for (int i = size() - 1; i >= 0; i--) {
            try {
               DataElement srcDe = this.getElement(i);
                DataElement targetDe = tmp.getElement(i);
               if (!srcDe.equals(targetDe)) {
                  return false;
               }
            } catch (com.obmerex.cte.base.CTEObjectNotFoundException ex) {
               return false;
            }
         }
         return true;
      }
   }
}
