import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.activemq.broker.BrokerService;

/**
 * Stand-in for the message broker of a deployment: starts ActiveMQ's own BrokerService on
 * jms.brokerUrl (-Djms.brokerUrl, else src/main/resources/system.properties, else
 * tcp://localhost:61616) and runs until stopped. Messages are kept in memory only.
 * Run from the project folder: java -cp "target/lib/*" stubs/LocalBroker.java
 */
public class LocalBroker {
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		File file = new File("src/main/resources/system.properties");
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
		}
		String url = System.getProperty("jms.brokerUrl", settings.getProperty("jms.brokerUrl", "tcp://localhost:61616"));
		BrokerService broker = new BrokerService();
		broker.setBrokerName("local");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();
		System.out.println("Broker running on " + url);
		broker.waitUntilStopped();
	}
}
