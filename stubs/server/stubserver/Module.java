/*
 * Stand-in backend: a group of endpoints with their own state. StubServer creates each module of
 * Modules.ALL afresh on reset(), so every run or test starts from the data files alone.
 */
package stubserver;

public interface Module {
    void register(StubServer server);
}
