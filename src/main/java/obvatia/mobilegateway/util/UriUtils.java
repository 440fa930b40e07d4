package obvatia.mobilegateway.util;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UriUtils {
    @Value("${abs.server.uri}")
    private String uriList;

    @Value("${abs.server.ssl.enabled}")
    private boolean absSslEnabled;

    public List<String> getUris() {
        return Arrays.stream(uriList.split(","))
                     .map(uri -> (absSslEnabled ? "https://" : "http://") + uri.trim())
                     .toList();
    }
    
    /**
     * Returns the property string exactly as configured, without trimming or scheme prefixes.
     */
    public String getRawUris() {
    	return uriList;
    }
}
