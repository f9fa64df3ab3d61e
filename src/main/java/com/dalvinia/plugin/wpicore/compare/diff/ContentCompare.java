/*
 * Builds the compare element for one message's body. When field parsing is enabled in system
 * properties, it wraps the parsed body facade in a field-tree element. Otherwise it falls back to
 * a field-map element or a plain content element. Whether the request or the response is used is
 * fixed at construction.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.parsing.CumulativeBodyField;
import com.dalvinia.trainer.playback.fields.BodyFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.HttpResponseFieldFacade;

/**
 * Compare the content/body of two messages.
 */
public class ContentCompare extends TextualCompareInputFactory
    {
    public ContentCompare(boolean userequest)
        {
        super(userequest,"ContentView.gif","Content");
        }
    public IMessageElement createInputElement(HttpRequest req, HttpResponse res, 
        TransactionCompareInput input)
        {
        BaseMessage message = selectMessage(req,res);
        
        // The facade path is tried first; if it yields no body field, control falls through to the
        // field-map path below.
        if (SystemProperties.getInstance().getParseFieldsInContentCompare())
            {
            BodyFacade bodyfield;
            if (_use_request)
                {
                // The request facade is built from a transaction, so a temporary one is assembled
                // from the given request and response.
                HttpTransaction txn = new HttpTransaction();
                txn.setRequest(req);
                txn.setResponse(res);

                HttpRequestFieldFacade reqfacade = new HttpRequestFieldFacade(txn);
                bodyfield = reqfacade.getBody();
                }
            else 
                { 
                HttpResponseFieldFacade resfacade = new HttpResponseFieldFacade(res);
                bodyfield = resfacade.getContentPseudoField();
                }

            if (bodyfield != null)
                return new FieldFacadeElement(bodyfield, input);
            }

        HttpUrl url = req.getRequestLine().getUrl();
        BodyFieldMap map = BodyFieldMap.getMap(message);
        // A missing map, or a map holding only one cumulative field, offers no structure worth
        // splitting, so the body is shown as one undivided text element.
        if (map == null || (map.getNumberFields() == 1
            && map.getFieldByIndex(0) instanceof CumulativeBodyField))
            { 
            return new MessageContentElement(url,message);
            }
        return new FieldMapElement(url,message,map,input);
        }
    }
