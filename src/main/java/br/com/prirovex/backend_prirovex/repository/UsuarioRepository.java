package br.com.prirovex.backend_prirovex.repository;

import br.com.prirovex.backend_prirovex.model.Usuario;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * findByEmail gives an empty Optional when no user has that email, and throws if several do.
 */
@Repository
public interface UsuarioRepository extends JpaRepository<Usuario, Long> {

    // O Spring Data transforma o nome do método em SQL automaticamente!
    Optional<Usuario> findByEmail(String email);
}
