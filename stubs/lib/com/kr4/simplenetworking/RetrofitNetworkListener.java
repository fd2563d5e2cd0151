// Stand-in for the maker's networking library (com.kr4.simplenetworking), which no registry
// serves: a screen that hears the replies of RetrofitNetworkLoader requests made under its tag.
package com.kr4.simplenetworking;

public interface RetrofitNetworkListener {
    void onLoaderSuccess(String requestID, Object result);

    void onLoaderFailure(String requestID, String errorMessage);

    void onLoaderFailure(String requestID, String errorMessage, Object data);

    void onAuthenticationError(String requestID);

    /**
     * The tag the listener registers under and its requests are made with.
     */
    String getContainerTag();
}
