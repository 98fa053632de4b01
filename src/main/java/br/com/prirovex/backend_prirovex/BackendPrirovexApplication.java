package br.com.prirovex.backend_prirovex;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

// A anotação @SpringBootApplication é a "conta de luz" do projeto.
// Ela diz ao Spring Boot: "Olha, eu só quero conectar na tomada principal e ligar tudo que estiver dentro do fio (varrer todas as subpastas do pacote) automaticamente!"
@SpringBootApplication
public class BackendPrirovexApplication {

	// O método main é o ponto de partida obrigatório. É por aqui que a aplicação Java começa a respirar.
	public static void main(String[] args) {
		// Chama o SpringApplication e manda rodar a classe atual.
		// O Spring levanta o container de injeção de dependência e lê as configurações.
		SpringApplication.run(BackendPrirovexApplication.class, args);
	}
}
