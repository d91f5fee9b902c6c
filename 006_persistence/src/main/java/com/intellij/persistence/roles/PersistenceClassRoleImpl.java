/*
 * Holds one role of a class as a value with final fields: its kind, facet, unit, and either a
 * persistent object or a listener. Each public constructor sets one of these two and leaves the
 * other null, delegating to the private one that assigns every field. equals and hashCode compare
 * all five fields, so roles can be kept in hash sets and maps.
 */
package com.intellij.persistence.roles;

import com.intellij.persistence.facet.PersistenceFacet;
import com.intellij.persistence.model.PersistenceListener;
import com.intellij.persistence.model.PersistencePackage;
import com.intellij.persistence.model.PersistentObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A role as the role holder finds it. Equal roles (same kind, facet, unit and element) count once.
 */
public class PersistenceClassRoleImpl implements PersistenceClassRole {
  private final PersistenceClassRoleEnum myType;
  private final PersistenceFacet myFacet;
  private final PersistencePackage myUnit;
  /**
   * Set only through the first public constructor; the listener constructor leaves it null.
   */
  private final PersistentObject myObject;
  /**
   * Set only through the listener constructor; the object constructor leaves it null.
   */
  private final PersistenceListener myListener;

  public PersistenceClassRoleImpl(@NotNull PersistenceClassRoleEnum type,
                                  @NotNull PersistenceFacet facet,
                                  @NotNull PersistencePackage unit,
                                  @Nullable PersistentObject object) {
    this(type, facet, unit, object, null);
  }

  public PersistenceClassRoleImpl(@NotNull PersistenceClassRoleEnum type,
                                  @NotNull PersistenceFacet facet,
                                  @NotNull PersistencePackage unit,
                                  @Nullable PersistenceListener listener) {
    this(type, facet, unit, null, listener);
  }

  /**
   * Checks nothing itself: equals and hashCode call methods on type, facet and unit, so these rest
   * on the public constructors' not-null contract.
   */
  private PersistenceClassRoleImpl(PersistenceClassRoleEnum type,
                                   PersistenceFacet facet,
                                   PersistencePackage unit,
                                   PersistentObject object,
                                   PersistenceListener listener) {
    myType = type;
    myFacet = facet;
    myUnit = unit;
    myObject = object;
    myListener = listener;
  }

  @NotNull
  public PersistenceClassRoleEnum getType() {
    return myType;
  }

  @NotNull
  public PersistenceFacet getFacet() {
    return myFacet;
  }

  @NotNull
  public PersistencePackage getPersistenceUnit() {
    return myUnit;
  }

  @Nullable
  public PersistentObject getPersistentObject() {
    return myObject;
  }

  @Nullable
  public PersistenceListener getEntityListener() {
    return myListener;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final PersistenceClassRoleImpl role = (PersistenceClassRoleImpl)o;
    // The enum kind is compared by identity; the two nullable element fields match only when both
    // are null or equal.
    return myType == role.myType && myFacet.equals(role.myFacet) && myUnit.equals(role.myUnit) &&
           (myObject == null ? role.myObject == null : myObject.equals(role.myObject)) &&
           (myListener == null ? role.myListener == null : myListener.equals(role.myListener));
  }

  @Override
  public int hashCode() {
    // Each null element field adds 0, e.g. a listener role hashes to
    // 31*(31*(31*(31*h(type)+h(facet))+h(unit))+0)+h(listener); equal roles get equal hashes.
    int result = myType.hashCode();
    result = 31 * result + myFacet.hashCode();
    result = 31 * result + myUnit.hashCode();
    result = 31 * result + (myObject != null ? myObject.hashCode() : 0);
    result = 31 * result + (myListener != null ? myListener.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Prints the kind, then the object if set, otherwise the listener, which is "null" when
    // neither is set.
    return myType + " " + (myObject != null ? myObject : myListener);
  }
}
