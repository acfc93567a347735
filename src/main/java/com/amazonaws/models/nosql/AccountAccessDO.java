/*
 * Maps one row of the DynamoDB table User_Accounts to a plain Java object for the DynamoDB mapper,
 * which reads and writes it through the annotated getters and their matching setters. The email
 * address is the hash key, so a row is found by email alone. The other four attributes are held as
 * free-form strings with no checks.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "User_Accounts")
public class AccountAccessDO {
    private String _user_name;
    private String _user_family_name;
    private String _Thing_list;
    private String _push_list;
    private String email_address;


    /**
     * This is the hash key, so it must be set before a save or load, because the mapper locates
     * the row by this value alone.
     */
    @DynamoDBAttribute(attributeName = "email_address")
    @DynamoDBHashKey(attributeName = "email_address")
    public String getUserEmail() {
        return email_address;
    }

    public void setUserEmail(String _email) {
        this.email_address = _email;
    }

    @DynamoDBAttribute(attributeName = "user_name")
    public String get_user_name() {
        return _user_name;
    }

    public void set_user_name(String _user_name) {
        this._user_name = _user_name;
    }

    @DynamoDBAttribute(attributeName = "user_family_name")
    public  String get_user_family_name() {
        return _user_family_name;
    }

    public void set_user_family_name(String _user_family_name) {
        this._user_family_name = _user_family_name;
    }

    /**
     * The attribute name is Thing_list with a capital T, while the accessors are lower case; the
     * mapper goes by the annotation, not the method name.
     */
    @DynamoDBAttribute(attributeName = "Thing_list")
    public String get_thing_list(){
        return _Thing_list;
    }

    public void set_thing_list(String _thing_list){
        this._Thing_list = _thing_list;
    }

    @DynamoDBAttribute(attributeName = "push_list")
    public String get_push_list() {
        return _push_list;
    }

    public void set_push_list(String _push_list) {
        this._push_list = _push_list;
    }

}
