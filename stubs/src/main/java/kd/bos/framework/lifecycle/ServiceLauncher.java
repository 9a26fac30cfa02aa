// Stand-in for the platform host launcher: starts the Service classes named on the command line.
package kd.bos.framework.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class ServiceLauncher {

    public static void main(String[] args) throws Exception {
        List<Service> services = new ArrayList<>();
        for (String name : args) {
            Service service = (Service) Class.forName(name).getDeclaredConstructor().newInstance();
            service.start();
            services.add(service);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> services.forEach(Service::stop)));
        Thread.currentThread().join();
    }
}
