/*
 * Passes every argument to BaseRequest and fixes the request type to FILE.
 */
package unnamed;

public final class FileRequest extends BaseRequest {
    public FileRequest(RequestContext context, String url, String postBody, AdCallback callback) {
        super(context, url, postBody, callback, RequestType.FILE);
    }
}
