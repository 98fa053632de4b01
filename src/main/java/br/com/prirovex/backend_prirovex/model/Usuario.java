package br.com.prirovex.backend_prirovex.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

// ⚫ USUÁRIO DA PRIROVEX: quem faz login na nossa API (e vira o @AuthenticationPrincipal das rotas).
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "usuarios")
public class Usuario implements UserDetails {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // ⚫ EMAIL: é o "username" do login.
    @Column(name = "email", nullable = false, unique = true)
    private String email;

    // ⚫ SENHA: só o hash BCrypt, nunca a senha crua.
    @Column(name = "senha", nullable = false)
    private String senha;

    // Sem papéis (roles): basta estar logado.
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return List.of();
    }

    @Override
    public String getPassword() {
        return senha;
    }

    @Override
    public String getUsername() {
        return email;
    }
}
