/*
 * Defines the app's local SQLite schema through Android's SQLiteOpenHelper. The framework calls
 * onCreate once, when the database file does not exist yet, and onUpgrade when the stored version
 * is below DATABASE_VERSION. The six table definitions are shared constants used by both paths, so
 * a freshly installed database and an upgraded one end up with the same tables. Every table has
 * its own autoincrement uid key next to a separate id column, and no foreign keys are declared
 * between the tables.
 */
package com.obrorix.smartLib.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Nothing is opened here. The database is created or upgraded lazily, on the first
 * getReadableDatabase or getWritableDatabase call.
 */
public class DbAdapter extends SQLiteOpenHelper {

    // DATABASE
    private static final int DATABASE_VERSION = 25;

    /**
     * The file name on the device; changing it makes the app start from an empty new database
     * rather than upgrading the old one.
     */
    private static final String DATABASE_NAME = "LoyaltyAvenue";

    // TABLE CREATE STATEMENTS
    // Deals table create statement
    private static final String CREATE_DEALS = "CREATE TABLE deals"
            + " (uid INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, idExternal VARCHAR(64), descr VARCHAR(256), image VARCHAR(256), shortTextContent VARCHAR(128), dateCreate DATE, dateValidFrom DATE, dateValidUntil DATE,idGroup INT, nbMaxSent INT, nbSent INT, couponValue VARCHAR(128), couponUnit VARCHAR(128), ofTheDay INT);";

    // Groups table create statement
    private static final String CREATE_GROUPS = "CREATE TABLE groups"
            + " (uid INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, idExternal VARCHAR(64),codeGroup VARCHAR(64),companyBrief VARCHAR(128),companyName VARCHAR(128),type VARCHAR(64),descrGroup VARCHAR(64),salesDescr VARCHAR(128),shortSalesDescr VARCHAR(128),idaddress INTEGER,sharingMember INTEGER,walletLevel INTEGER,dateValidUntil DATETIME,tel VARCHAR(10),tel2 VARCHAR(10),webSite VARCHAR(128),email VARCHAR(128),favorite INT,image VARCHAR(128),tags VARCHAR(128),imgUrl VARCHAR(256),defaultImage VARCHAR(256),managementType VARCHAR(256),ofTheDay INT,openingHours VARCHAR(256));";

    // Address table create statement
    private static final String CREATE_ADDRESS = "CREATE TABLE address"
            + " (uid INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, idParent INT,addrType VARCHAR(64),line1 VARCHAR(128),line2 VARCHAR(128),zip VARCHAR(10),state VARCHAR(128),town VARCHAR(128),country VARCHAR(128),imgUrl VARCHAR(256), clat FLOAT, clong FLOAT);";

    // Sent table create statement
    private static final String CREATE_SENT = "CREATE TABLE sent"
            + " (uid INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, idCampaign INTEGER, media VARCHAR(64), type VARCHAR(64), message VARCHAR(64), date DATETIME, startDate DATETIME, endDate DATETIME, fValue FLOAT, idMember INTEGER, idGroup INTEGER, user VARCHAR(64), status1 INTEGER(1), status2 INTEGER(1), status3 INTEGER(1), dateUpdateStatus1 DATETIME, dateUpdateStatus2 DATETIME, dateUpdateStatus3 DATETIME, used INTEGER(1));";

    // Fidresa table create statement
    private static final String CREATE_FIDRESA = "CREATE TABLE fidresa"
            + " (uid INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, type VARCHAR(64), message VARCHAR(64), date DATETIME, startDate DATETIME, endDate DATETIME, fValue FLOAT, idMember INTEGER, idGroup INTEGER, user VARCHAR(64), status1 INTEGER(1), status2 INTEGER(1), status3 INTEGER(1), dateUpdateStatus1 DATETIME, dateUpdateStatus2 DATETIME, dateUpdateStatus3 DATETIME, code VARCHAR(128), quantite INTEGER, validite INTEGER, idItem INTEGER);";

    // Item table create statement
    private static final String CREATE_ITEM = "CREATE TABLE item"
            + " (uid INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, idExternal VARCHAR(256), descr VARCHAR(1024), detail VARCHAR(512), image VARCHAR(256), image2 VARCHAR(256), startDate DATETIME, endDate DATETIME, idGroup INTEGER, category INTEGER, idCatalog INTEGER, criteria INTEGER, point INTEGER, stock FLOAT, price FLOAT, discountedPrice FLOAT, discount FLOAT);";


    // CONSTRUCTORS **********************************************************************************************************************************
    // ***********************************************************************************************************************************************

    public DbAdapter(Context context) {
        // Passing null selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // METHODS **************************************************************************************************************************************
    // **********************************************************************************************************************************************
    @Override
    public void onCreate(SQLiteDatabase db) {
        // These CREATE statements have no IF NOT EXISTS, so they rely on being run only against a
        // database that lacks these tables.
        db.execSQL(CREATE_DEALS);
        db.execSQL(CREATE_GROUPS);
        db.execSQL(CREATE_ADDRESS);
        db.execSQL(CREATE_SENT);
        db.execSQL(CREATE_FIDRESA);
        db.execSQL(CREATE_ITEM);
    }

    /**
     * Ignores oldVersion and newVersion, so any upgrade, whether by one step or many, rebuilds the
     * whole schema from scratch and loses all local data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops must come before the creates below, because a CREATE on a table that still exists
        // would throw and abort the upgrade. Each table in onCreate needs a matching drop here for
        // the same reason.
        db.execSQL("DROP TABLE IF EXISTS deals");
        db.execSQL("DROP TABLE IF EXISTS groups");
        db.execSQL("DROP TABLE IF EXISTS address");
        db.execSQL("DROP TABLE IF EXISTS sent");
        db.execSQL("DROP TABLE IF EXISTS fidresa");
        db.execSQL("DROP TABLE IF EXISTS item");


        // Recreates the tables from the same constants as onCreate, so an upgraded database
        // matches a fresh install.
        db.execSQL(CREATE_DEALS);
        db.execSQL(CREATE_GROUPS);
        db.execSQL(CREATE_ADDRESS);
        db.execSQL(CREATE_SENT);
        db.execSQL(CREATE_FIDRESA);
        db.execSQL(CREATE_ITEM);

    }
}
