/*
 * Wraps the Mercado Livre HTTP API behind MercadoLivreClient with one RestClient bound to the
 * configured base URL. Both token methods start a form with formularioDoApp, add the fields their
 * grant type needs, and pass it to pedirToken. pedirToken POSTs the form to /oauth/token and maps
 * the JSON reply to TokenResponseDTO. buscarPerfil reads /users/me with the access token. No state
 * is kept between calls besides the configuration read at construction.
 */
package br.com.prirovex.backend_prirovex.client;

import br.com.prirovex.backend_prirovex.dto.PerfilMLDTO;
import br.com.prirovex.backend_prirovex.dto.TokenResponseDTO;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

// =========================================================
// CHAMADAS HTTP REAIS À API DO MERCADO LIVRE (RestClient)
// =========================================================
// Uma resposta de erro da API vira exceção (padrão do RestClient), então nada é salvo.

@Component
public class MercadoLivreClientImpl implements MercadoLivreClient {

    private final RestClient restClient;
    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;

    public MercadoLivreClientImpl(
            RestClient.Builder builder,
            @Value("${mercadolivre.api-url}") String apiUrl,
            @Value("${mercadolivre.client-id}") String clientId,
            @Value("${mercadolivre.client-secret}") String clientSecret,
            @Value("${mercadolivre.redirect-uri}") String redirectUri
    ) {
        this.restClient = builder.baseUrl(apiUrl).build();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }

    @Override
    public TokenResponseDTO trocarCodigoPorToken(String code) {
        // With the code and redirect_uri added, the form carries grant_type, client_id,
        // client_secret, code and redirect_uri, the set the integration test checks on connect.
        MultiValueMap<String, String> formulario = formularioDoApp("authorization_code");
        formulario.add("code", code);
        formulario.add("redirect_uri", redirectUri);
        return pedirToken(formulario);
    }

    @Override
    public TokenResponseDTO renovarToken(String refreshToken) {
        // The refresh grant sends no redirect_uri, only the refresh token besides the app fields.
        MultiValueMap<String, String> formulario = formularioDoApp("refresh_token");
        formulario.add("refresh_token", refreshToken);
        return pedirToken(formulario);
    }

    @Override
    public PerfilMLDTO buscarPerfil(String accessToken) {
        // The token goes in an "Authorization: Bearer <token>" header; any profile field missing
        // from the JSON is left null in the record.
        return restClient.get()
                .uri("/users/me")
                .headers(headers -> headers.setBearerAuth(accessToken))
                .retrieve()
                .body(PerfilMLDTO.class);
    }

    // Campos que todo pedido ao /oauth/token leva: o tipo de concessão e as credenciais do nosso app.
    private MultiValueMap<String, String> formularioDoApp(String grantType) {
        // LinkedMultiValueMap keeps insertion order, so these fields are sent first and the
        // grant-specific ones after them.
        MultiValueMap<String, String> formulario = new LinkedMultiValueMap<>();
        formulario.add("grant_type", grantType);
        formulario.add("client_id", clientId);
        formulario.add("client_secret", clientSecret);
        return formulario;
    }

    private TokenResponseDTO pedirToken(MultiValueMap<String, String> formulario) {
        // A MultiValueMap body with the form content type is written as key=value pairs joined by
        // &; expires_in in the reply is in seconds, e.g. 21600, which the test expects to become
        // six hours.
        return restClient.post()
                .uri("/oauth/token")
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(formulario)
                .retrieve()
                .body(TokenResponseDTO.class);
    }
}
