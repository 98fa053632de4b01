package br.com.prirovex.backend_prirovex.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

// ⚫ PERFIL DO VENDEDOR (/users/me): só os campos que guardamos na ContaMercadoLivre.
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record PerfilMLDTO(String nickname, String email, String firstName, String lastName, String permalink) {
}
