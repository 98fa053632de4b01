package br.com.prirovex.backend_prirovex.service;

import br.com.prirovex.backend_prirovex.client.MercadoLivreClient;
import br.com.prirovex.backend_prirovex.dto.PerfilMLDTO;
import br.com.prirovex.backend_prirovex.dto.TokenResponseDTO;
import br.com.prirovex.backend_prirovex.model.ContaMercadoLivre;
import br.com.prirovex.backend_prirovex.model.Usuario;
import br.com.prirovex.backend_prirovex.repository.ContaMercadoLivreRepository;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class MercadoLivreAuthService {

    private final ContaMercadoLivreRepository repository;
    private final MercadoLivreClient mlClient;

    /**
     * Both remote calls run before any database write, so if either fails nothing is stored and
     * the existing link stays as it was.
     */
    @Transactional
    public void conectarConta(Usuario usuarioLogado, String code) {
        // 1. Troca o código pelo token
        TokenResponseDTO tokenDto = mlClient.trocarCodigoPorToken(code);

        // 2. Busca o Perfil usando o token que acabamos de receber!
        PerfilMLDTO perfilDto = mlClient.buscarPerfil(tokenDto.accessToken());

        // 3. Procura se esse usuário já tem uma conta ML vinculada. Se não, cria uma nova.
        ContaMercadoLivre conta = repository.findByUsuario(usuarioLogado)
                .orElseGet(() -> {
                    // Reusing the existing row keeps one account per user; a reconnect overwrites
                    // tokens and profile.
                    ContaMercadoLivre novaConta = new ContaMercadoLivre();
                    novaConta.setUsuario(usuarioLogado);
                    return novaConta;
                });

        // 4. Preenche os dados do Token
        atualizarDadosDaConta(conta, tokenDto);

        // 5. Preenche os dados do Perfil
        conta.setNickname(perfilDto.nickname());
        conta.setEmailMl(perfilDto.email());
        // "Ana" and "Silva" give "Ana Silva"; a null part is written as the text "null".
        conta.setNomeCompletoMl(perfilDto.firstName() + " " + perfilDto.lastName());
        conta.setPermalink(perfilDto.permalink());

        // 6. Salva tudo no banco!
        repository.save(conta);
    }

    /**
     * Renews when under a minute of validity is left. With expiresIn 21600 (6 h), renewal starts 5
     * h 59 min after the token was stored. Throws when the user has no linked account.
     */
    @Transactional
    public String obterAccessTokenValido(Usuario usuarioLogado) {
        ContaMercadoLivre conta = repository.findComBloqueioByUsuario(usuarioLogado)
                .orElseThrow(() -> new RuntimeException("Conta do Mercado Livre não conectada."));

        // VERIFICA A EXPIRAÇÃO (com um minuto de folga)
        if (LocalDateTime.now().isAfter(conta.getDataExpiracaoAccess().minusMinutes(1))) {
            // O token expirou! Vamos usar o Refresh Token.
            TokenResponseDTO novoToken = mlClient.renovarToken(conta.getRefreshToken());

            // Atualiza a conta com os novos tokens do ML
            atualizarDadosDaConta(conta, novoToken);
            repository.save(conta);
        }

        // Retorna o access_token válido
        return conta.getAccessToken();
    }

    // Método auxiliar para não repetir código
    private void atualizarDadosDaConta(ContaMercadoLivre conta, TokenResponseDTO dto) {
        // The user id comes from the token response, keeping findByMercadoLivreUserId in step with
        // the latest tokens.
        conta.setMercadoLivreUserId(dto.userId());
        conta.setAccessToken(dto.accessToken());
        conta.setRefreshToken(dto.refreshToken());
        // Marca a hora exata que o token morre no nosso sistema
        conta.setDataExpiracaoAccess(LocalDateTime.now().plusSeconds(dto.expiresIn()));
    }
}
