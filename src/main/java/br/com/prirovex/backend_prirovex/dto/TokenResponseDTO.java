package br.com.prirovex.backend_prirovex.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

// ⚫ RESPOSTA DO /oauth/token DO MERCADO LIVRE: os campos chegam em snake_case (access_token, user_id...).
// O user_id chega como número e vira texto aqui, do jeito que a ContaMercadoLivre guarda.
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record TokenResponseDTO(String accessToken, String refreshToken, String userId, long expiresIn) {
}
