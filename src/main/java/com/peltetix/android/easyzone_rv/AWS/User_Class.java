/*
 * Plain data holder for a user's names, email, thing list, password and message token.
 */
package com.peltetix.android.easyzone_rv.AWS;

public class User_Class
{
    public String  UserName;
    public String  FamilyName;

    public String  eMail;
    public String  ThingList;
    public String  Password;
    public String  MessageToken;

    public User_Class()
    {
    }
}
