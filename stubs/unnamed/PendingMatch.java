// Stand-in for a waiting lookup: the query to judge each state update and where its outcome goes.
package unnamed;

public final class PendingMatch {
    public final Query query;
    public final ResultSink sink;

    public PendingMatch(Query query, ResultSink sink) {
        this.query = query;
        this.sink = sink;
    }
}
