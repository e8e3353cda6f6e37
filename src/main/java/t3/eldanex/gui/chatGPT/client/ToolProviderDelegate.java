/*
 * Forwards tool requests to a replaceable ToolProvider and answers with an empty tool result while
 * none is set. The delegate is volatile, so a swap from another thread is seen by the next
 * request.
 */
package t3.eldanex.gui.chatGPT.client;

import dev.langchain4j.service.tool.ToolProvider;
import dev.langchain4j.service.tool.ToolProviderRequest;
import dev.langchain4j.service.tool.ToolProviderResult;

import java.util.HashMap;

public class ToolProviderDelegate implements ToolProvider {

    private volatile ToolProvider delegate;

    @Override
    public ToolProviderResult provideTools(ToolProviderRequest request) {
        if (delegate == null) {
            return ToolProviderResult.builder().addAll(new HashMap<>()).build();
        }
        return delegate.provideTools(request);
    }

    public void setDelegate(ToolProvider delegate) {
        this.delegate = delegate;
    }
}
