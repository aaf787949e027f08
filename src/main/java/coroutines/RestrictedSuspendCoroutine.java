/*
 * Base continuation for suspend functions that may run only in the empty coroutine context. It
 * reports EmptyCoroutineContext as its own context and refuses any completion that carries a
 * different one.
 */
package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;

public abstract class RestrictedSuspendCoroutine extends BaseContinuationImpl {
   @Override
   public CoroutineContext getContext() {
      return EmptyCoroutineContext.INSTANCE;
   }

   public RestrictedSuspendCoroutine(Continuation<Object> completion) {
      // A null completion skips the check. A non-null completion with any other context throws
      // IllegalArgumentException once the superclass is built.
      super(completion);
      boolean isEmptyContext;
      // only a completion with the empty context is accepted
      if(completion != null) {
         CoroutineContext context = completion.getContext();
         isEmptyContext = context == EmptyCoroutineContext.INSTANCE;
         if(isEmptyContext) {
            return;
         }

         String message = "Coroutines with restricted suspension must have EmptyCoroutineContext";
         throw new IllegalArgumentException(message.toString());
      }
   }
}
