/*
 * Plain record holding a type code, RGB colour, three data values and a font name.
 */
package WMF;

// Objektdaten
class GDIObj
{
  int typ = -1;
  int red = 0;
  int green = 0;
  int blue = 0;

  int data1 = 0, data2 = 0, data3 = 0;
  String fontname = null;
}
