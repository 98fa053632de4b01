/*
 * Runs the whole application on a random port with an in-memory H2 database and calls its /api/ml
 * routes over real HTTP, using Basic credentials for a single user. The Mercado Livre API is
 * replaced by a MockRestServiceServer bound to the app's RestClient. Each test queues the token
 * and profile replies it expects, calls routes with chamar, and checks the status, the saved
 * ContaMercadoLivre row and, with verify, that every queued request was made. preparar resets the
 * mock and both tables first, so the tests do not depend on order.
 */
package br.com.prirovex.backend_prirovex;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withBadRequest;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import br.com.prirovex.backend_prirovex.model.ContaMercadoLivre;
import br.com.prirovex.backend_prirovex.model.Usuario;
import br.com.prirovex.backend_prirovex.repository.ContaMercadoLivreRepository;
import br.com.prirovex.backend_prirovex.repository.UsuarioRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.client.AutoConfigureMockRestServiceServer;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.MockServerRestClientCustomizer;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.response.DefaultResponseCreator;

// A API do Mercado Livre é simulada pelo MockRestServiceServer; o resto (rotas, login, serviço, banco H2) é o real.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:h2:mem:prirovex",
        "mercadolivre.api-url=http://ml.teste",
        "mercadolivre.client-id=app",
        "mercadolivre.client-secret=segredo",
        "mercadolivre.redirect-uri=http://localhost/retorno"})
@AutoConfigureMockRestServiceServer
class MercadoLivreIntegracaoTest {

    @LocalServerPort
    int porta;

    // Holds one mock server per RestClient.Builder it customized; preparar takes the first,
    // assuming the app builds a single client.
    @Autowired
    MockServerRestClientCustomizer servidoresFalsos;

    MockRestServiceServer mercadoLivre;

    @Autowired
    UsuarioRepository usuarios;

    @Autowired
    ContaMercadoLivreRepository contas;

    @Autowired
    PasswordEncoder passwordEncoder;

    Usuario ana;

    @BeforeEach
    void preparar() {
        mercadoLivre = servidoresFalsos.getServers().values().iterator().next();
        // Drops expectations left over from an earlier test, so verify only judges this test's
        // requests.
        mercadoLivre.reset();
        // Accounts go before users because each account refers to a Usuario (guardarConta passes
        // ana).
        contas.deleteAll();
        usuarios.deleteAll();
        // Stores the BCrypt hash of "senha", so Basic login with that password matches; chamar
        // always logs in as this email.
        ana = usuarios.save(new Usuario(null, "ana@prirovex.com", passwordEncoder.encode("senha")));
    }

    @Test
    void conectarGuardaTokensEPerfilEReconectarAtualizaAMesmaLinha() throws Exception {
        // The four replies are consumed in the order queued: token then profile for c1, then for
        // c2. The c2 token expectation lists only two fields, which formDataContains allows
        // because it checks a subset.
        esperarToken(Map.of("grant_type", "authorization_code", "code", "c1", "client_id", "app",
                "client_secret", "segredo", "redirect_uri", "http://localhost/retorno"), "A1", "R1");
        esperarPerfil("A1");
        esperarToken(Map.of("grant_type", "authorization_code", "code", "c2"), "A2", "R2");
        esperarPerfil("A2");

        HttpResponse<String> resposta = chamar("POST", "/api/ml/conectar?code=c1", "senha");
        assertThat(resposta.statusCode()).isEqualTo(200);
        assertThat(resposta.body()).isEqualTo("Conta do Mercado Livre vinculada com sucesso!");
        ContaMercadoLivre conta = contas.findByUsuario(ana).orElseThrow();
        assertThat(conta.getMercadoLivreUserId()).isEqualTo("77");
        assertThat(conta.getRefreshToken()).isEqualTo("R1");
        // 21600 seconds is six hours; the one-minute window covers the time between the request
        // and this check.
        assertThat(conta.getDataExpiracaoAccess()).isBetween(
                LocalDateTime.now().plusHours(6).minusMinutes(1), LocalDateTime.now().plusHours(6));
        assertThat(conta.getNomeCompletoMl()).isEqualTo("Ana Silva");
        assertThat(conta.getPermalink()).isEqualTo("http://perfil/ANA");

        // Reconnecting must update the same row: singleElement fails on two rows and the id must
        // equal the first one.
        assertThat(chamar("POST", "/api/ml/conectar?code=c2", "senha").statusCode()).isEqualTo(200);
        assertThat(contas.findAll()).singleElement().satisfies(c -> {
            assertThat(c.getId()).isEqualTo(conta.getId());
            assertThat(c.getAccessToken()).isEqualTo("A2");
        });
        mercadoLivre.verify();
    }

    @Test
    void contaVinculadaMostraOPerfilSemTokensOu404() throws Exception {
        assertThat(chamar("GET", "/api/ml/conta", "senha").statusCode()).isEqualTo(404);

        ContaMercadoLivre conta = guardarConta(LocalDateTime.now().plusHours(6));
        HttpResponse<String> resposta = chamar("GET", "/api/ml/conta", "senha");
        assertThat(resposta.statusCode()).isEqualTo(200);
        // Comparing the whole map proves no tokens or expiry leak into the reply; the id is
        // compared as an int because Jackson reads small numbers into a raw Map as Integer.
        assertThat(new ObjectMapper().readValue(resposta.body(), Map.class)).isEqualTo(Map.of(
                "id", conta.getId().intValue(), "mercadoLivreUserId", "77", "nickname", "ANA",
                "nomeCompletoMl", "Ana Silva", "emailMl", "ana@ml.teste", "permalink", "http://perfil/ANA"));
    }

    @Test
    void tokenValidoEDevolvidoEPertoDeExpirarERenovado() throws Exception {
        // Two minutes left: the stored A0 comes back with no token request, since none is queued
        // yet.
        ContaMercadoLivre conta = guardarConta(LocalDateTime.now().plusMinutes(2));
        assertThat(chamar("GET", "/api/ml/token", "senha").body()).isEqualTo("A0");

        // With 50 seconds left the next call must refresh using R0, so the refresh threshold lies
        // between 50 seconds and two minutes.
        conta.setDataExpiracaoAccess(LocalDateTime.now().plusSeconds(50));
        contas.save(conta);
        esperarToken(Map.of("grant_type", "refresh_token", "refresh_token", "R0", "client_id", "app",
                "client_secret", "segredo"), "A1", "R1");
        assertThat(chamar("GET", "/api/ml/token", "senha").body()).isEqualTo("A1");
        mercadoLivre.verify();
        assertThat(contas.findByUsuario(ana).orElseThrow())
                .extracting(ContaMercadoLivre::getAccessToken, ContaMercadoLivre::getRefreshToken)
                .containsExactly("A1", "R1");
    }

    @Test
    void duasChamadasComTokenExpiradoRenovamUmaVez() throws Exception {
        // Expiry set to now, so both concurrent calls find the token expired.
        guardarConta(LocalDateTime.now());
        // Only one token reply is queued: a second refresh would find no expectation left and
        // fail, and verify confirms the one was used.
        mercadoLivre.expect(requestTo("http://ml.teste/oauth/token")).andRespond(pedido -> {
            LockSupport.parkNanos(500_000_000); // a renovação demora: a outra chamada chega no meio dela
            return respostaDeToken("A1", "R1").createResponse(pedido);
        });

        // Runs the second call on another thread while the main thread makes the first; the
        // checked exception is wrapped because a Supplier cannot throw it.
        CompletableFuture<HttpResponse<String>> outra = CompletableFuture.supplyAsync(() -> {
            try {
                return chamar("GET", "/api/ml/token", "senha");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertThat(chamar("GET", "/api/ml/token", "senha").body()).isEqualTo("A1");
        // Both callers get A1 with a single refresh, so one of them used the token the other
        // renewed.
        assertThat(outra.get().body()).isEqualTo("A1");
        mercadoLivre.verify();
    }

    @Test
    void semCredenciaisOuComSenhaErradaDa401() throws Exception {
        // null sends no Authorization header; a wrong password fails the BCrypt check; both give
        // 401.
        assertThat(chamar("GET", "/api/ml/conta", null).statusCode()).isEqualTo(401);
        assertThat(chamar("GET", "/api/ml/conta", "errada").statusCode()).isEqualTo(401);
    }

    @Test
    void codigoRecusadoNaoMexeNaContaGuardada() throws Exception {
        guardarConta(LocalDateTime.now().plusHours(6));
        // The 400 from the token endpoint surfaces as a 500 from the route, and A0 stays stored,
        // so nothing was written.
        mercadoLivre.expect(requestTo("http://ml.teste/oauth/token"))
                .andRespond(withBadRequest());

        assertThat(chamar("POST", "/api/ml/conectar?code=usado", "senha").statusCode()).isEqualTo(500);
        assertThat(contas.findByUsuario(ana).orElseThrow().getAccessToken()).isEqualTo("A0");
    }

    @Test
    void tokenSemContaVinculadaDa500() throws Exception {
        // Without a linked account this route answers 500, while /api/ml/conta answers 404.
        assertThat(chamar("GET", "/api/ml/token", "senha").statusCode()).isEqualTo(500);
    }

    // Seller id 77, access A0 and refresh R0; the profile fields match what esperarPerfil returns.
    private ContaMercadoLivre guardarConta(LocalDateTime expiracao) {
        return contas.save(new ContaMercadoLivre(null, ana, "77", "A0", "R0", expiracao,
                "ANA", "ana@ml.teste", "Ana Silva", "http://perfil/ANA"));
    }

    private void esperarToken(Map<String, String> formulario, String access, String refresh) {
        mercadoLivre.expect(requestTo("http://ml.teste/oauth/token"))
                .andExpect(content().formDataContains(formulario))
                .andRespond(respostaDeToken(access, refresh));
    }

    private DefaultResponseCreator respostaDeToken(String access, String refresh) {
        // user_id goes out as the number 77, which the app stores as the text "77"; expires_in is
        // 21600 seconds.
        return withSuccess("{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                + "\",\"user_id\":77,\"expires_in\":21600}", MediaType.APPLICATION_JSON);
    }

    private void esperarPerfil(String access) {
        // Checks that the profile is fetched with the access token just returned, e.g. "Bearer A1"
        // after the c1 exchange.
        mercadoLivre.expect(requestTo("http://ml.teste/users/me"))
                .andExpect(header("Authorization", "Bearer " + access))
                .andRespond(withSuccess("{\"nickname\":\"ANA\",\"first_name\":\"Ana\",\"last_name\":\"Silva\","
                        + "\"email\":\"ana@ml.teste\",\"permalink\":\"http://perfil/ANA\"}", MediaType.APPLICATION_JSON));
    }

    private HttpResponse<String> chamar(String metodo, String caminho, String senha) throws Exception {
        // Uses the JDK HttpClient rather than a RestClient, so these calls reach the real server
        // and not the mock.
        HttpRequest.Builder pedido = HttpRequest.newBuilder(URI.create("http://localhost:" + porta + caminho))
                .method(metodo, HttpRequest.BodyPublishers.noBody());
        if (senha != null) {
            pedido.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(("ana@prirovex.com:" + senha).getBytes()));
        }
        // Statuses such as 401, 404 and 500 are returned, not thrown, so tests can assert them.
        return HttpClient.newHttpClient().send(pedido.build(), HttpResponse.BodyHandlers.ofString());
    }
}
