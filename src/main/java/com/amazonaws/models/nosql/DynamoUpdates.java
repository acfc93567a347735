/*
 * Maps one row of the DynamoDB table Updates for the DynamoDB mapper, with attributes identical to
 * the BetaUpdates mapping, so the two classes are filled the same way and differ only in the table
 * they read and write. Device_type is the hash key, so each device type has at most one row. Every
 * attribute is a String, so the mapper stores each one as a DynamoDB string, and callers must
 * parse any value they use as a number.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "Updates")
public class DynamoUpdates {

    private String _Device_type;
    private String _Action;
    private String _Port;
    private String _RevCheckMode;
    private String _Revision;
    private String _WebServer;
    private String _WebURL;

    /**
     * This is the hash key, so a load looks the row up by this value and it must be set before a
     * save.
     */
    @DynamoDBAttribute(attributeName = "Device_type")
    @DynamoDBHashKey(attributeName = "Device_type")
  public  String getDeviceType() {
        return _Device_type;
    }

    public void setDeviceType(String _Device_type) {
        this._Device_type = _Device_type;
    }

    @DynamoDBAttribute(attributeName = "Action")
    public String getAction() {
        return _Action;
    }

    public void setAction(String _Action) {
        this._Action = _Action;
    }

    @DynamoDBAttribute(attributeName = "Port")
    public String getPort() {
        return _Port;
    }

    public void setPort(String _Port) {
        this._Port = _Port;
    }

    @DynamoDBAttribute(attributeName = "RevCheckMode")
    public  String getRevCheckMode() {
        return _RevCheckMode;
    }

    public void setRevCheckMode(String _RevCheckMode) {
        this._RevCheckMode = _RevCheckMode;
    }

    @DynamoDBAttribute(attributeName = "Revision")
    public String getRevision() {
        return _Revision;
    }

    public void setRevision(String _revision) {
        this._Revision = _revision;
    }

    @DynamoDBAttribute(attributeName = "WebServer")
    public String getWebServer() {
        return _WebServer;
    }

    public void setWebServer(String _WebServer) {
        this._WebServer = _WebServer;
    }

    @DynamoDBAttribute(attributeName = "WebURL")
    public String getWebURL() {
        return _WebURL;
    }

    public void setWebURL(String _WebURL) {
        this._WebURL = _WebURL;
    }

}
