package com.dalvinia.plugin.wpicore.compare.diff;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;

/**
 * Compare the headers of two messages.
 */
public class HeadersCompare extends TextualCompareInputFactory
    {
    public HeadersCompare(boolean userequest)
        {
        super(userequest,"HeadersView.png","Headers");
        }
    public IMessageElement createInputElement(HttpRequest req, HttpResponse res,
        TransactionCompareInput input)
        {
        // The name is suggested from the request URL even when response headers are compared.
        MessageHeaderElement element = new MessageHeaderElement(
            HttpMessageStorage.suggestName(req.getRequestLine().getUrl(),false,req),
                selectMessage(req,res));
        // With no input there is no cookie action, so headers are always shown raw.
        if (input != null)
            element.setExpandCookiesAction(input.getExpandCookiesAction());
        return element;
        }
    }
