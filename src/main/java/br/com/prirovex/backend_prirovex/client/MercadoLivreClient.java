package br.com.prirovex.backend_prirovex.client;

import br.com.prirovex.backend_prirovex.dto.PerfilMLDTO;
import br.com.prirovex.backend_prirovex.dto.TokenResponseDTO;

/**
 * =========================================================
 * CONTRATO DE COMUNICAÇÃO EXTERNA COM A API DO MERCADO LIVRE
 * =========================================================
 *
 * Camada responsável por abstrair todas as chamadas HTTP necessárias
 * para integração com a API do Mercado Livre.
 */
public interface MercadoLivreClient {

    /**
     * Responsável por trocar o "code" retornado no OAuth
     * por um access_token e refresh_token válidos.
     */
    TokenResponseDTO trocarCodigoPorToken(String code);

    /**
     * Renova o access_token utilizando o refresh_token.
     */
    TokenResponseDTO renovarToken(String refreshToken);

    /**
     * Consulta os dados do usuário autenticado no Mercado Livre.
     *
     * @param accessToken token ativo
     * @return dados básicos do perfil
     */
    PerfilMLDTO buscarPerfil(String accessToken);
}
