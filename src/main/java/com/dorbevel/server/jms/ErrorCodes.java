package com.dorbevel.server.jms;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The error codes for JMS exceptions.
 */
public final class ErrorCodes {

    /**
     * No instances. The class only holds code constants and static message lookups.
     */
    private ErrorCodes() { }

    // Consumer
    static final int CONSUMER_NOT_DURABLE            = 1000;
    /**
     * Every code needs an entry in ErrorMessages keyed by its decimal string, e.g. 1001 -> "1001".
     * A missing entry is caught only when getMessage runs, where ResourceBundle.getString throws
     * MissingResourceException.
     */
    static final int CONSUMER_EXISTS                 = 1001;

    // BytesMessage, StreamMessage
    static final int PREPARE_FOR_READ                = 1100;
    static final int INVALID_BUFFER_LENGTH           = 1101;
    static final int PREPARE_FOR_WRITE               = 1102;

    // Connection
    /**
     * if a connection could not be established at the given host+port
     */
    static final int CONNECTION_ERROR                = 1200;
    static final int INVALID_CONSUMER_NAME           = 1201;
    static final int SET_CLIENT_ID_ERROR             = 1202;
    /**
     * if clientID already provided in config file(s)
     */
    static final int PRESET_CLIENT_ID_ERROR          = 1203;
    /**
     * if calling a blocking method from inside a listener
     */
    static final int BLOCKING_LISTENER               = 1204;
    static final int MULTI_SESSION_ERROR             = 1205;
    static final int CONNECTION_REGISTERED           = 1206;
    static final int INVALID_MAX_MESSAGES            = 1207;

    static final int ALIEN_SESSION_TYPE              = 1300;
    static final int CONNECTION_MISMATCH             = 1301;
    static final int NULL_LISTENER                   = 1302;

    static final int INVALID_DESTINATION_TYPE        = 1400;
    static final int DESTINATION_NAME_MISMATCH       = 1401;
    static final int DESTINATION_FILE_MISMATCH       = 1402;

    // Message
    static final int CANNOT_ACKNOWLEDGE              = 1500;
    static final int BODY_NOT_READABLE               = 1501;
    static final int BODY_NOT_WRITEABLE              = 1502;
    static final int PROPS_NOT_WRITEABLE             = 1503;

    // QueueBrowser
    static final int NULL_DESTINATION                = 1600;
    /**
     * when trying to browse on topics without specifying a durable subscription name
     */
    static final int TOPIC_BROWSER_ERROR            = 1601;
    static final int IS_CLOSED                       = 1602;
    static final int NO_MORE_ELEMENTS                = 1603;

    // MessageConsumer
    static final int TEMPORARY_DURABLE               = 1700;
    /**
     * timeout must not be negative
     */
    static final int INVALID_RECEIVE_TIMEOUT         = 1701;
    /**
     * trying to receive*() when listener is already set
     */
    static final int CONSUMER_HAS_LISTENER           = 1702;

    // MessageProducer
    static final int SPECIAL_DESTINATION             = 1800;
    static final int INVALID_DELIVERY                = 1801;
    static final int INVALID_PRIORITY                = 1802;
    static final int INVALID_TTL                     = 1803;
    static final int HAS_DEFAULT_DESTINATION         = 1804;
    static final int NO_DEFAULT_DESTINATION          = 1805;
    static final int NULL_MESSAGE                    = 1806;

    // Session
    static final int INVALID_DESTINATION_NAME        = 1900;
    static final int HAS_UNPROCESSED_MESSAGES        = 1901;
    static final int SCAN_NOT_STARTED                = 1902;
    static final int INVALID_XA_FLAGS                = 1903;
    /**
     * an invalid transaction timeout value was given
     */
    static final int INVALID_XA_TIMEOUT              = 1904;
    /**
     * starting a transaction while another transaction is active
     */
    static final int NESTING_UNSUPPORTED             = 1905;
    /**
     * specifying a duplicate transaction id
     */
    static final int XA_DUPID                        = 1906;
    /**
     * creating a synchronous consumer when a listener is already registered
     */
    static final int SESSION_HAS_LISTENER            = 1907;
    static final int MULTI_LISTENER_ERROR            = 1908;
    /**
     * invalid acknowledge mode passed to connection.createSession()
     */
    static final int INVALID_ACK_MODE                = 1909;
    /**
     * invoking commit()/rollback() on a non-transacted session
     */
    static final int NOT_TRANSACTED                  = 1910;
    /**
     * invoking commit()/rollback() on an XA session
     */
    static final int IS_XA                           = 1911;
    static final int IN_GLOBAL_TRANSACTION           = 1912;
    static final int IS_TRANSACTED                   = 1913;
    /**
     * a listener failed to process a message after repeated attempts
     */
    static final int LISTENER_ERROR                  = 1914;
    static final int IN_LOCAL_TRANSACTION            = 1915;
    static final int XA_STATE_ERROR                  = 1916;

    static final int CORRUPTED_STREAM                = 2000;
    static final int INCOMPLETE_READ_BYTES           = 2001;

    /**
     * trying to delete a temporary destination through a remote connection
     */
    static final int DELETE_REMOTE                   = 2100;
    static final int TEMPORARY_IN_USE                = 2101;
    static final int TEMPORARY_CLOSED                = 2102;
    static final int INVALID_CONNECTION              = 2103;

    static final int ATTACH_ERROR                    = 2200;
    static final int INVALID_OPERATION               = 2201;
    static final int INVALID_UNLOCK                  = 2202;
    static final int INVALID_COUNT                   = 2203;

    static final int CONNECTION_EXISTS               = 2300;
    static final int TEMPORARY_EXISTS                = 2301;
    static final int TEMPORARY_NOT_EXISTS            = 2302;
    /**
     * removing a consumer thats currently in use
     */
    static final int CONSUMER_ACTIVE                 = 2303;
    /**
     * removing an unknown consumer ID
     */
    static final int INVALID_CONSID                  = 2304;
    /**
     * durable subscriber is unknown in the clientID
     */
    static final int DURABLE_UNKNOWN                 = 2305;
    /**
     * destination is unknown in the connection
     */
    static final int DESTINATION_UNKNOWN             = 2306;

    // if the remote server is closed
    static final int SERVER_CLOSED                   = 2400;
    static final int NOT_REGISTERED                  = 2401;
    static final int PROTOCOL_ERROR                  = 2402;
    /**
     * if a user could not be authenticated
     */
    static final int INVALID_USER                    = 2403;
    static final int COMMUNICATION_ERROR             = 2404;

    /**
     * if no server socket is available to query the bind address
     */
    static final int NO_SERVER_SOCKET                = 2500;
    static final int NO_ANONYMOUS_USER               = 2501;
    static final int NO_NAMED_USER                   = 2502;
    static final int AUTHENTICATION_ERROR            = 2503;
    static final int NOT_ADMIN                       = 2504;
    /**
     * during shutdown, if a cached object does not match the given object
     */
    static final int SERVER_SHUTDOWN                 = 2505;
    /**
     * if an object was already registered with the given key or name
     */
    static final int DESTINATION_REUSE               = 2506;
    static final int PERSISTENCE_REUSE               = 2507;
    static final int PERSISTENCE_DISABLED            = 2508;
    /**
     * binding conflict with a previous binding
     */
    static final int BIND_CONFLICT                   = 2509;
    /**
     * There is no constant for 2510 or 2511, so codes do not run in sequence. Check both files
     * before picking a new number, because a key used twice in ErrorMessages fails that class's
     * duplicate check.
     */
    static final int PORT_IN_USE                     = 2512;

    /**
     * null value passed to a parameter that cannot be null
     */
    static final int NULL_OBJECT                     = 2600;
    /**
     * an invalid foreign message was found and is being converted
     */
    static final int BAD_FOREIGN                     = 2601;
    /**
     * an invalid object was found in a message
     */
    static final int BAD_FORMAT                      = 2602;
    static final int IN_CONTAINER                    = 2603;
    /**
     * JMS domain mismatch
     */
    static final int DOMAIN_ERROR                    = 2604;
    /**
     * if the OC4J instance JMS port is invalid
     */
    static final int INVALID_INSTANCE_PORT           = 2605;
    static final int NOT_SERIALIZABLE                = 2606;
    static final int NOT_SUPPORTED                   = 2607;

    // Pool
    static final int INVALID_POOL_SIZE               = 2650;
    /**
     * do not add an object that is already in a pool
     */
    static final int DUPLICATE_POOLABLE              = 2651;
    static final int INVALID_POOLABLE                = 2652;
    static final int REMOVE_ACTIVE                   = 2653;
    /**
     * do not get an active object
     */
    static final int GET_ACTIVE                      = 2654;
    /**
     * do not put() an inactive object
     */
    static final int PUT_INACTIVE                    = 2655;
    /**
     * no victim could be found for eviction
     */
    static final int NO_VICTIM                       = 2656;

    /**
     * while attempting to deserialize a message selector
     */
    static final int SELECTOR_READ                   = 2700;

    static final int INVALID_MESSAGE_TYPE            = 2800;

    static final int CORRUPTED_MAP                   = 2900;
    static final int INVALID_KEY                     = 2901;
    static final int HEADER_KEY                      = 2902;
    static final int SELECTOR_KEY                    = 2903;
    /**
     * message property key is not a valid java identifier
     */
    static final int INVALID_JAVA_ID                 = 2904;

    static final int INVALID_OBJID                   = 3000;
    /**
     * the persistence file is locked
     */
    static final int LOCK_ERROR                      = 3001;
    /**
     * queue/topic mismatch
     */
    static final int QT_MISMATCH                     = 3002;
    static final int PAGESIZE_MISMATCH               = 3003;
    static final int INVALID_DEST_LEN                = 3004;
    static final int DEST_MISMATCH                   = 3005;
    static final int INVALID_PAGE_SIZE               = 3006;
    static final int INVALID_OBJ_SIZE                = 3007;
    static final int INVALID_MAGIC                   = 3008;
    static final int RECOVER_ERROR                   = 3009;
    /**
     * adding an object that is already present
     */
    static final int DUP_OBJECT                      = 3010;

    static final int DURABLE_IN_TRANS                = 3100;
    /**
     * invalid consumer name found in a persistence file
     */
    static final int INVALID_CONSUMER                = 3101;
    static final int CONSUMER_UNKNOWN                = 3102;


    // XML configuration
    static final int XML_CONFIG_ROOT = 3200;
    static final int CF_LOCATION_REUSE = 3201;
    static final int INVALID_DOMAIN = 3202;
    static final int UNKNOWN_FACTORY_NAME = 3203;
    static final int UNKNOWN_DESTINATION_NAME = 3204;
    static final int XML_CONFIG_DEST = 3205;

    /**
     * The bundle is loaded once, when the class initializes, for the default locale. The base name
     * must equal the fully qualified name of the ErrorMessages class. If the lookup fails,
     * initialization fails, and every later use of ErrorCodes fails with it.
     */
    private static final ResourceBundle s_bundle =
        ResourceBundle.getBundle("com.dorbevel.server.jms.ErrorMessages");

    //
    // Internal Methods
    //
    static String getMessage(int key) {
        // The pattern still goes through MessageFormat even with no arguments. A placeholder with
        // no matching argument is printed as is: code 1501 gives "{0}: body is not readable."
        // unchanged. Single quotes are quoting characters in every message, so a literal
        // apostrophe must be written as two.
        return MessageFormat.format(s_bundle.getString(Integer.toString(key)), new Object[0]);
    }
    static String getMessage(int key, Object arg0) {
        // A null argument prints as "null". Number arguments are formatted for the locale, so an
        // Integer 12345 shows as "12,345" in an English locale. Pass a String to keep the digits
        // plain.
        return MessageFormat.format(s_bundle.getString(Integer.toString(key)), arg0);
    }
    static String getMessage(int key, Object arg0, Object arg1) {
        // Arguments fill placeholders by position, arg0 into {0} and arg1 into {1}. Extra
        // arguments are ignored, and too few leave the text "{n}" in the output.
        return MessageFormat.format(s_bundle.getString(Integer.toString(key)), arg0, arg1);
    }
    static String getMessage(int key, Object arg0, Object arg1, Object arg2) {
        return MessageFormat.format(s_bundle.getString(Integer.toString(key)), arg0, arg1, arg2);
    }
    /**
     * Four arguments is the most any message in ErrorMessages uses ({0} to {3}, e.g. 1914 and
     * 2402). A message with a {4} would need a new overload.
     */
    static String getMessage(int key, Object arg0, Object arg1, Object arg2, Object arg3) {
        return MessageFormat.format(s_bundle.getString(Integer.toString(key)), arg0, arg1, arg2, arg3);
    }
}
