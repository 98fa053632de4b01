// STAND-IN da API do Mercado Livre (POST /oauth/token e GET /users/me), só para rodar localmente.
// Não é a API real: guarda códigos, tokens e vendedores em memória e escuta só em localhost.
// Uso: java stubs/MercadoLivreStub.java [porta] [expires_in em segundos]   (padrão: 8089 e 21600)
// O texto do code dá o nome do vendedor: o code "ana" conecta a vendedora "ana". Cada code vale uma vez.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MercadoLivreStub {

    record Acesso(String vendedor, Instant expiracao) {
    }

    static long expiresIn;
    static final Set<String> codigosUsados = new HashSet<>();
    static final Map<String, Acesso> accessTokens = new HashMap<>();
    static final Map<String, String> refreshTokens = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        expiresIn = args.length > 1 ? Long.parseLong(args[1]) : 21600;
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        servidor.createContext("/oauth/token", MercadoLivreStub::token);
        servidor.createContext("/users/me", MercadoLivreStub::perfil);
        servidor.start();
        System.out.println("Stand-in do Mercado Livre em http://localhost:" + porta + " (expires_in " + expiresIn + ")");
    }

    static synchronized void token(HttpExchange troca) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String par : new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] chaveValor = par.split("=", 2);
            form.put(URLDecoder.decode(chaveValor[0], StandardCharsets.UTF_8),
                    chaveValor.length > 1 ? URLDecoder.decode(chaveValor[1], StandardCharsets.UTF_8) : "");
        }
        // Any non-empty client_id and client_secret pass in this stub, whereas the real OAuth
        // token endpoint authenticates them against the registered app.
        if (form.getOrDefault("client_id", "").isEmpty() || form.getOrDefault("client_secret", "").isEmpty()) {
            responder(troca, 400, "{\"error\":\"invalid_client\"}");
            return;
        }
        String code = form.getOrDefault("code", "");
        String vendedor = switch (form.getOrDefault("grant_type", "")) {
            // Any unused non-empty code is accepted here; the real API accepts only codes it
            // issued during authorization.
            case "authorization_code" -> !code.isEmpty() && codigosUsados.add(code) ? code : null;
            case "refresh_token" -> refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            default -> null;
        };
        if (vendedor == null) {
            responder(troca, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String accessToken = "APP_USR-" + UUID.randomUUID();
        String refreshToken = "TG-" + UUID.randomUUID();
        accessTokens.put(accessToken, new Acesso(vendedor, Instant.now().plusSeconds(expiresIn)));
        refreshTokens.put(refreshToken, vendedor);
        responder(troca, 200, "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + refreshToken
                + "\",\"token_type\":\"bearer\",\"expires_in\":" + expiresIn + ",\"user_id\":" + idDe(vendedor) + "}");
    }

    static synchronized void perfil(HttpExchange troca) throws IOException {
        String autorizacao = troca.getRequestHeaders().getFirst("Authorization");
        Acesso acesso = autorizacao == null ? null : accessTokens.get(autorizacao.replaceFirst("^Bearer ", ""));
        if (acesso == null || Instant.now().isAfter(acesso.expiracao())) {
            responder(troca, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        String nome = acesso.vendedor();
        String nickname = json(nome.toUpperCase());
        responder(troca, 200, "{\"id\":" + idDe(nome) + ",\"nickname\":\"" + nickname + "\",\"first_name\":\""
                + json(nome.substring(0, 1).toUpperCase() + nome.substring(1)) + "\",\"last_name\":\"Teste\","
                + "\"email\":\"" + json(nome) + "@vendedor.teste\",\"permalink\":\"http://perfil.vendedor.teste/"
                + nickname + "\"}");
    }

    // O mesmo nome de vendedor dá sempre o mesmo id numérico.
    static long idDe(String vendedor) {
        return Integer.toUnsignedLong(vendedor.hashCode());
    }

    static String json(String texto) {
        return texto.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void responder(HttpExchange troca, int status, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json");
        troca.sendResponseHeaders(status, bytes.length);
        troca.getResponseBody().write(bytes);
        troca.close();
    }
}
