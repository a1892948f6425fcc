// Stand-in for the crash-reporting SDK's crash listener (see App.onCreate), which is not served.
// It listens to nothing.
package unnamed;

public class ErrorListener {
}
