package com.valbevan.fusionreactor.core.genericcomparator;

import com.valbevan.fusionreactor.service.FusionReactorService;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders objects of exactly one class by the result of a no-argument method, which is called
 * reflectively.
 */
public class GenericMethodComparator extends GenericComparatorSupport implements Comparator {
  String methodName;
  Class comparisonClass;
  Method basis;

  public GenericMethodComparator(Class forClass, String methodName) throws IncomparableException {
    this.methodName = methodName;
    this.comparisonClass = forClass;
    Method testBasis;
    try {
      // Only no-argument methods declared on forClass itself are found, not inherited ones.
      testBasis = forClass.getDeclaredMethod(methodName);
    } catch (NoSuchMethodException nsme) {
      FusionReactorService.log(nsme);
      throw new IncomparableException("No such method exception " + nsme.getMessage());
    }
    Class typeOfField = testBasis.getReturnType();
    // A void method yields nothing to compare, so it is refused here.
    if (typeOfField == void.class)
      throw new IncomparableException("Method has null return type");
    // Primitive results come back boxed from invoke, and boxed types are Comparable.
    if (!typeOfField.isPrimitive())
      if (!implementsComparableInterface(typeOfField))
        throw new IncomparableException("Method return type is not comparable.");
    this.basis = testBasis;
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
      leftFieldObject = this.basis.invoke(o1);
    } catch (Exception iae) {
      FusionReactorService.log("Comparing object " + o1.toString() + " (a " + o1.getClass().getName()
          + ")", iae);
      return 0;
    }
    Object rightFieldObject;
    try {
      rightFieldObject = this.basis.invoke(o2);
    } catch (Exception iae) {
      FusionReactorService.log("Comparing object " + o1.toString() + " (a " + o1.getClass().getName()
          + ")", iae);
      return 0;
    }
    return ((Comparable) leftFieldObject).compareTo((Comparable) rightFieldObject);
  }
}
