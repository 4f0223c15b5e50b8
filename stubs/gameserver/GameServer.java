/*
 * Stand-in for the game server: takes each order that MainActivity.createOrderTimer posts to
 * order_url (res/values/strings.xml), prints it and answers 200.
 * Start: java stubs/gameserver/GameServer.java
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers every request under /order on localhost with 200 and an empty body, whatever the method,
 * after printing its body as UTF-8 text.
 */
public class GameServer {
    /** order_url的端口 */
    public static final int PORT = 18623;

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/order", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String order = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("订单：" + order);
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("游戏服务器已启动：http://localhost:" + PORT + "/order");
    }
}
