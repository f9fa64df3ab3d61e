package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Req/Res match
 */
public class TransactionMatch extends ContentRequestInterceptMatch {

    /**
     * Constructor
     * @param txn The txn (cannot be null)
     */
    public TransactionMatch(HttpTransaction txn) {
        // A null transaction is rejected here so the getters below never dereference null.
        if (txn == null)
            throw new NullPointerException("txn"); //$NON-NLS-1$
        _transaction = txn;
    }

    /**
     * @return Returns the request
     */
    @Override
    public HttpRequest getRequest() {
        // Each call reads the transaction live, so it reflects the transaction's current request
        // and response.
        return _transaction.getRequest();
    }

    /**
     * @return Returns the response
     */
    @Override
    public HttpResponse getResponse() {
        return _transaction.getResponse();
    }

    @Override
    public boolean isSecure() {
        return _transaction.isSecure();
    }

    private final HttpTransaction _transaction;

}
