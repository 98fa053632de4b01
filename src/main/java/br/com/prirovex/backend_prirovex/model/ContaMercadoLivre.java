package br.com.prirovex.backend_prirovex.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

// ⚫ CLASSE PRINCIPAL: Representa a entidade física guardada no banco de dados.
@Data // Mágica do Lombok: Cria sozinho os Getters, Setters, toString e equals para você.
@NoArgsConstructor // Cria o construtor vazio. Essencial pro JPA conseguir instanciar o objeto antes de preencher do banco.
@AllArgsConstructor // Cria um construtor com todos os campos.
@Entity // Diz pro JPA: "Ei, mapeia essa classe aqui pra uma tabela SQL!"
@Table(name = "contas_mercado_livre") // Mapeia para a tabela exatamente com esse nome plural lá no banco.
public class ContaMercadoLivre {

    // ⚫ ID GERENCIADO PELO BANCO: O banco auto incrementa (1, 2, 3...) usando a coluna IDENTITY.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // ⚫ RELAÇÃO 1:1 COM USUÁRIO: O "Olhar do Dono".
    @OneToOne
    // Cria a coluna usuario_id na tabela e usa 'unique = true' para o banco bloquear
    // se a mesma pessoa tentar vincular duas contas do Mercado Livre ao mesmo tempo.
    @JoinColumn(name = "usuario_id", nullable = false, unique = true)
    private Usuario usuario;

    // ⚫ ID DO USUÁRIO NO MERCADO LIVRE: O RG do vendedor na API lá deles.
    // Se dois vendedores tentarem vincular a mesma conta ML nas nossas contas Prirovex, o banco dá erro.
    @Column(name = "mercado_livre_user_id", nullable = false, unique = true)
    private String mercadoLivreUserId;

    // ⚫ ACCESS TOKEN ("A CHAVE"): Onde guardamos o token cru retornado pelo Mercado Livre.
    // Aqui não fazemos hash: o token real é o que vai nas requisições.
    // length = 500 garante que o VARCHAR lá no banco tenha espaço suficiente pra guardar o token gigantão deles.
    @Column(name = "access_token", nullable = false, length = 500)
    private String accessToken;

    // ⚫ REFRESH TOKEN: A "chave" secundária usada pra renovar o acesso quando ele expirar.
    @Column(name = "refresh_token", nullable = false, length = 255)
    private String refreshToken;

    // ⚫ DATA DE EXPIRAÇÃO: A hora exata em que o access token deixa de valer.
    @Column(name = "data_expiracao_access", nullable = false)
    private LocalDateTime dataExpiracaoAccess;

    // ==========================================
    // 🎁 NOSSOS EXTRAS: Metadados opcionais da conta
    // ==========================================

    // ⚫ NICKNAME: O apelido que o cliente colocou na conta dele no Mercado Livre.
    @Column(name = "nickname")
    private String nickname;

    // ⚫ EMAIL REGISTRADO NO ML.
    @Column(name = "email_ml")
    private String emailMl;

    // ⚫ NOME COMPLETO REAL DO TITULAR: Aquele nome longo que você preenche na criação da conta do ML.
    @Column(name = "nome_completo_ml")
    private String nomeCompletoMl;

    // ⚫ PERMALINK: A URL pública da página inicial da conta do vendedor lá no site do Mercado Livre.
    @Column(name = "permalink")
    private String permalink;
}
