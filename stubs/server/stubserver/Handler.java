// Stand-in for the Danshen backend: one route's work, answering a JsonObject.
package stubserver;

interface Handler {
    Object handle(Req q) throws Exception;
}
