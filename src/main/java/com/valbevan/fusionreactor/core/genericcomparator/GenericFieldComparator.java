package com.valbevan.fusionreactor.core.genericcomparator;

import com.valbevan.fusionreactor.service.FusionReactorService;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * Orders objects of exactly one class by the value of one field, which is read reflectively.
 */
public class GenericFieldComparator extends GenericComparatorSupport implements Comparator {
  String fieldName;
  Class comparisonClass;
  Field basis;

  public GenericFieldComparator(Class forClass, String fieldName) throws IncomparableException {
    this.fieldName = fieldName;
    this.comparisonClass = forClass;
    Field testBasis;
    try {
      // getDeclaredField sees only fields declared on forClass itself, not inherited ones. A
      // missing field is logged and rethrown as IncomparableException.
      testBasis = forClass.getDeclaredField(fieldName);
    } catch (NoSuchFieldException nsfe) {
      FusionReactorService.log(nsfe);
      throw new IncomparableException("No such field exception " + nsfe.getMessage());
    }
    Class typeOfField = testBasis.getType();
    // Primitive fields pass because Field.get returns them boxed, and boxed types implement
    // Comparable.
    if (!typeOfField.isPrimitive())
      if (!implementsComparableInterface(typeOfField))
        throw new IncomparableException("Field is not comparable.");
    this.basis = testBasis;
    // Allows private fields to be read.
    this.basis.setAccessible(true);
  }

  public int compare(Object o1, Object o2) throws ClassCastException {
    // The class must match exactly, so subclass instances are also rejected.
    if (o1.getClass() != this.comparisonClass)
      throw new ClassCastException("This comparator only compares objects of type "
          + this.comparisonClass.getName() + ", not " + o1.getClass().getName());
    if (o2.getClass() != this.comparisonClass)
      throw new ClassCastException("This comparator only compares objects of type "
          + this.comparisonClass.getName() + ", not " + o2.getClass().getName());
    Object leftFieldObject;
    try {
      leftFieldObject = this.basis.get(o1);
    } catch (IllegalAccessException iae) {
      FusionReactorService.log("Comparing object " + o1.toString() + " (a " + o1.getClass().getName()
          + ")", iae);
      // An unreadable field makes the pair compare as equal instead of aborting the sort.
      return 0;
    }
    Object rightFieldObject;
    try {
      rightFieldObject = this.basis.get(o2);
    } catch (IllegalAccessException iae) {
      FusionReactorService.log("Comparing object " + o1.toString() + " (a " + o1.getClass().getName()
          + ") ", iae);
      return 0;
    }
    // A null value on the left throws NullPointerException here.
    return ((Comparable) leftFieldObject).compareTo((Comparable) rightFieldObject);
  }
}
