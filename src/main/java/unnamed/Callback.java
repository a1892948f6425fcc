/*
 * Completion callback with one success and one failure hook receiving the exception, plus a shared
 * instance EMPTY whose hooks do nothing.
 */
package unnamed;

public interface Callback<T>
{
    void onSuccess();

    void onError(Exception e);


    /** An empty callback */
    final class EmptyCallback implements Callback<Object>
    {
        private EmptyCallback(){}

        @Override
        public void onSuccess(){}

        @Override
        public void onError(Exception e){}
    }

    final Callback EMPTY = new EmptyCallback();
}
