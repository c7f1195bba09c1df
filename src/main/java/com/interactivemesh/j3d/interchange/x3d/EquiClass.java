/*
 * Three equivalence classes of geometry arrays (point, line, polygon), each carrying a display
 * name returned by getName.
 */
package com.interactivemesh.j3d.interchange.x3d;

enum EquiClass {

  EQUI_POINT   ("Point GeometryArray"),
  EQUI_LINE    ("Line GeometryArray"),
  EQUI_POLYGON ("Polygon GeometryArray");

  private EquiClass(String name) { this.name = name; }

  private String name = null;

  String getName() { return name; }

}
