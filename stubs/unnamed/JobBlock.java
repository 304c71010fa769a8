// Stand-in for the block type a coroutine builder takes (Kotlin's suspend function type).
package unnamed;

public interface JobBlock {
}
