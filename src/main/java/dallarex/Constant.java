/*
 * Path fragments and the default chain name that C98SDK appends to its endpoint.
 */
package dallarex;

public class Constant {
    public static final String SIGNIN_ENDPOINT = "wallet/signin";
    public static final String DEFAULT_CHAIN_NAME = "tomo";
    /**
     * Ends with the query opener so the encoded message can be appended directly.
     */
    public static final String SIGN_MESSAGE_ENDPOINT =
            "unity/sign-message?message=";
    public static final String SIGN_TRANSACTION_ENDPOINT = "unity/sign-transaction";
}
