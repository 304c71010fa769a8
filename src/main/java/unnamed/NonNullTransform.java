package unnamed;

import kotlin.ResultKt;

public final class NonNullTransform extends SuspendBlock {
   @Override
   public final Object invokeBlock(Object result) {
      // Returns the result unchanged once throwOnFailure has returned.
      ResultKt.throwOnFailure(result);
      return result;
   }

   public NonNullTransform(BlockCallback callback, BlockContext context) {
      super(callback, context);
   }
}
