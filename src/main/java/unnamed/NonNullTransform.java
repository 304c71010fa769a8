package unnamed;

public final class NonNullTransform extends SuspendBlock {
   @Override
   public final Object invokeBlock(Object result) {
      // Returns the result unchanged once checkResult has returned.
      ValidationUtils.checkResult(result);
      return result;
   }

   public NonNullTransform(BlockCallback callback, BlockContext context) {
      super(callback, context);
   }
}
