// Stand-in for a MongoDB server, which cannot be had here.
package com.selleza.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.DatabaseResolver;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;

import io.netty.channel.Channel;

import java.util.List;

/**
 * Stand-in for a MongoDB server, which can't be had here: an in-memory server on 127.0.0.1.
 * Its backend takes a nested inclusion in $project ({device: {hostname: 1}}) as a literal
 * document, where MongoDB includes those fields, so aggregates get such specs as dotted paths.
 */
public class MongoStandIn extends MemoryBackend {

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
    }

    /**
     * Port 0 takes a free port; the server's local address tells which.
     */
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MongoStandIn());
        server.bind("127.0.0.1", port);
        return server;
    }

    @Override
    public MemoryDatabase openOrCreateDatabase(String databaseName) {
        return new MemoryDatabase(databaseName, getCursorRegistry()) {
            @Override
            public Document handleCommand(Channel channel, String command, Document query,
                    DatabaseResolver databaseResolver, Oplog oplog) {
                if (command.equals("aggregate")) {
                    for (Object stage : (List<?>) query.get("pipeline")) {
                        Document spec = (Document) ((Document) stage).get("$project");
                        if (spec != null) {
                            Document flat = new Document();
                            flatten("", spec, flat);
                            ((Document) stage).put("$project", flat);
                        }
                    }
                }
                return super.handleCommand(channel, command, query, databaseResolver, oplog);
            }
        };
    }

    private static void flatten(String prefix, Document spec, Document out) {
        spec.forEach((key, value) -> {
            if (value instanceof Document && ((Document) value).keySet().stream().noneMatch(k -> k.startsWith("$"))) {
                flatten(prefix + key + ".", (Document) value, out);
            } else {
                out.put(prefix + key, value);
            }
        });
    }
}
