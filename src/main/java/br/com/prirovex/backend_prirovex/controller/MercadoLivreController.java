/*
 * Exposes three endpoints under /api/ml, each acting for the logged-in Usuario that Spring
 * Security injects as the principal. POST /conectar hands the OAuth code to the auth service to
 * link a Mercado Livre account. GET /token returns whatever access token that service yields. GET
 * /conta reads the linked ContaMercadoLivre straight from the repository and returns only selected
 * fields. Both dependencies arrive through the Lombok-generated constructor over the final fields.
 */
package br.com.prirovex.backend_prirovex.controller;

import br.com.prirovex.backend_prirovex.model.ContaMercadoLivre;
import br.com.prirovex.backend_prirovex.model.Usuario;
import br.com.prirovex.backend_prirovex.repository.ContaMercadoLivreRepository;
import br.com.prirovex.backend_prirovex.service.MercadoLivreAuthService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

// =========================================================
// ROTAS DA INTEGRAÇÃO COM O MERCADO LIVRE
// =========================================================

@RestController
@RequestMapping("/api/ml")
@RequiredArgsConstructor
public class MercadoLivreController {

    /**
     * Does all linking and token work; this controller only passes the user and code in and
     * returns the string it gets back.
     */
    private final MercadoLivreAuthService authService;

    /**
     * Used only by obterContaVinculada, which looks up the account by user without going through
     * the service.
     */
    private final ContaMercadoLivreRepository contaRepository;
    // =========================================================
    // 📥 CONECTAR CONTA
    // =========================================================

    @PostMapping("/conectar")
    public ResponseEntity<String> conectar(
            @RequestParam String code,
            @AuthenticationPrincipal Usuario usuarioLogado
    ) {
        // Any exception from conectarConta propagates, so the success message below is sent only
        // when the call returns normally.
        authService.conectarConta(usuarioLogado, code);

        return ResponseEntity
                .ok("Conta do Mercado Livre vinculada com sucesso!");
    }

    // =========================================================
    // 🔑 OBTER TOKEN VÁLIDO
    // =========================================================

    @GetMapping("/token")
    public ResponseEntity<String> obterTokenValido(
            @AuthenticationPrincipal Usuario usuarioLogado
    ) {
        // The body is the raw token string from the service, sent as plain text.
        String tokenValido = authService.obterAccessTokenValido(usuarioLogado);
        return ResponseEntity.ok(tokenValido);
    }

    // =========================================================
    // 🔍 OBTER CONTA VINCULADA
    // =========================================================

    @GetMapping("/conta")
    public ResponseEntity<?> obterContaVinculada(
            @AuthenticationPrincipal Usuario usuarioLogado
    ) {
        // The unique usuario_id column in the entity allows at most one linked account per user.
        Optional<ContaMercadoLivre> contaOpt = contaRepository.findByUsuario(usuarioLogado);

        if (contaOpt.isPresent()) {
            ContaMercadoLivre conta = contaOpt.get();

            // Cria um mapa exclusivo para não exibir o Usuário no JSON
            Map<String, Object> dados = new HashMap<>();
            // Only these six fields are copied, so accessToken, refreshToken and the expiry date
            // never reach the JSON; the map keys become the property names.
            dados.put("id", conta.getId());
            dados.put("mercadoLivreUserId", conta.getMercadoLivreUserId());
            dados.put("nickname", conta.getNickname());
            dados.put("nomeCompletoMl", conta.getNomeCompletoMl());
            dados.put("emailMl", conta.getEmailMl());
            dados.put("permalink", conta.getPermalink());

            return ResponseEntity.ok(dados);
        }

        // Se ele não tiver conta vinculada no banco
        return ResponseEntity.notFound().build();
    }
}
