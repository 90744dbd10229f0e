package com.lanbera.quest;

/**
 * This class contains a value of specifies type.
 */
public class TypedValue {
  /**
   * type and value are fixed at construction, since there are no setters.
   */
  private int type;
  private Object value;

  public static final int TYPE_0 = 0;

  public static final int TYPE_1 = 1;

  public static final int TYPE_2 = 2;

  public static final int TYPE_3 = 3;

  public static final int TYPE_4 = 4;

  public static final int TYPE_5 = 5;

  public static final int TYPE_6 = 6;

  public static final int TYPE_7 = 7;

  public static final int TYPE_8 = 8;

  public static final int TYPE_9 = 9;

  public static final int TYPE_10 = 10;

  public static final int TYPE_1024 = 1024;

  public static final int TYPE_2048 = 2048;

  /**
     * Constructs this object.
     *
     * @param value the value
     */
  public TypedValue(String value) {
    // A string value is always tagged TYPE_2.
    this.value = value;
    type = TYPE_2;
  }

  /**
     * Constructs this object.
     *
     * @param type the type
     * @param value the value
     */
  public TypedValue(int type, Object value) {
    // The type is not checked against the constants above, and value may be null.
    this.type = type;
    this.value = value;
  }

  /**
     * Retreives the type.
     *
     * @return the type
     */
  public int getType() {
    return type;
  }

  /**
     * Retreives the value.
     *
     * @return the value
     */
  public Object getValue() {
    return value;
  }
}
