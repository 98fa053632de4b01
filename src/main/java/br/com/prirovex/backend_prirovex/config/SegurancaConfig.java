package br.com.prirovex.backend_prirovex.config;

import br.com.prirovex.backend_prirovex.repository.UsuarioRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;

// =========================================================
// LOGIN: HTTP Basic (email + senha) em todas as rotas
// =========================================================

@Configuration
public class SegurancaConfig {

    @Bean
    public SecurityFilterChain filtros(HttpSecurity http) throws Exception {
        return http
                // API REST: o cliente manda as credenciais em cada requisição, não há formulário nem cookie.
                .csrf(csrf -> csrf.disable())
                .authorizeHttpRequests(rotas -> rotas.anyRequest().authenticated())
                .httpBasic(Customizer.withDefaults())
                .build();
    }

    // Busca o Usuario pelo email; ele mesmo vira o @AuthenticationPrincipal.
    @Bean
    public UserDetailsService userDetailsService(UsuarioRepository usuarioRepository) {
        return email -> usuarioRepository.findByEmail(email)
                .orElseThrow(() -> new UsernameNotFoundException("Usuário não encontrado."));
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }
}
