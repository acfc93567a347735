/*
 * Plain holder of six public String fields, with no behavior or checks.
 */
package com.amazonaws.models.nosql;

public class Thing
{
    public String Serial_number;
    public String NameOrLocation;
    public String Control_Type;
    public String Status;
    public String Paired;
    public String FW_Rev;
}
