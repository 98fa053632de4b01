package br.com.prirovex.backend_prirovex.repository;

import br.com.prirovex.backend_prirovex.model.ContaMercadoLivre;
import br.com.prirovex.backend_prirovex.model.Usuario;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

/**
 * Optional lookups: an empty result means no link yet. Spring Data throws if more than one account
 * matches, so each user and each Mercado Livre id should map to one account.
 */
@Repository
public interface ContaMercadoLivreRepository extends JpaRepository<ContaMercadoLivre, Long> {

    // Para ver se o usuário já vinculou uma conta
    Optional<ContaMercadoLivre> findByUsuario(Usuario usuario);

    // O mesmo, travando a linha até o fim da transação: duas renovações não usam o mesmo refresh token.
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Optional<ContaMercadoLivre> findComBloqueioByUsuario(Usuario usuario);

    // Descobre de qual conta do nosso sistema são as credenciais de um ID do Mercado Livre.
    Optional<ContaMercadoLivre> findByMercadoLivreUserId(String mercadoLivreUserId);
}
