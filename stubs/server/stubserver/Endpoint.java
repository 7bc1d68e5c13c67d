/*
 * Stand-in backend: one endpoint of the app's servers (or of a third-party web service the app
 * calls), computing its reply from the request and the server's state.
 */
package stubserver;

public interface Endpoint {
    Reply handle(Call call) throws Exception;
}
