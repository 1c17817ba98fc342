/*
 * Names HTTP status codes as int constants, so response handling can compare against them by name
 * instead of by literal number.
 */
package it.telvevia.user.constants;

public class HttpResponseCode {

    // 2xx: Success
    public static final int STATUS_OK = 200;
    public static final int STATUS_CREATED = 201;
    public static final int STATUS_ACCEPTED = 202;
    public static final int STATUS_NO_CONTENT = 204;

    // 3xx: Redirect
    public static final int STATUS_REDIRECT = 302;

    // 4xx: Client Error
    public static final int STATUS_BAD_REQUEST = 400;
    public static final int STATUS_UNAUTHORIZED = 401;
    public static final int STATUS_FORBIDDEN = 403;
    public static final int STATUS_NOT_FOUND = 404;

    public static final int STATUS_NOT_ACCEPTABLE = 406;
    public static final int STATUS_CONFLICT = 409;

    public static final int STATUS_GONE = 410;
    public static final int STATUS_PRECONDITION = 412;

    public static final int STATUS_TOO_MANY_REQUEST = 429;

    // 5xx : Server Error
    public static final int STATUS_INTERNAL_SERVER_ERROR = 500;
    public static final int STATUS_NOT_IMPLEMENTED = 501;
    public static final int STATUS_UNAVAILABLE = 503;
    public static final int STATUS_GATEWAY_TIMEOUT = 504;

    /**
     * HTTP puts 426 Upgrade Required in the 4xx range. Its position in this class has no effect,
     * because only the value is compared.
     */
    public static final int STATUS_UPGRADE_REQUIRED = 426;

}
