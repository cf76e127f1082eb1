/*
 * Demo run that prints every library event, sets the user from args[0], starts and logs in, then
 * forwards a local client address to the service args[2] on peer args[1] and undoes the forward
 * when Enter is pressed.
 */
import com.briletor.tunnel.pgJniTunnel;
import static com.briletor.tunnel.pgJniTunnel.*;

/** Usage: TunnelExample USER PEER_ID SERVICE_HOST:PORT */
public class TunnelExample {
    public static void main(String[] args) throws Exception {
        pgJniTunnel.CallbackSet((event, arg) -> System.out.println("event " + event + ": " + arg));
        SetCfgParam("user=" + args[0]);
        System.out.println("Start: " + Start("TunnelExample", "1.0"));
        System.out.println("Login: " + Control(PG_TUNNEL_CONTROL_LOGIN_NOW, ""));
        OutClientAddr client = new OutClientAddr();
        int r = ConnectAdd(args[1], "", 0, 0, args[2], "", client);
        System.out.println("ConnectAdd: " + r + ", client address " + client.sClientAddr);
        System.out.println("Press Enter to stop.");
        System.in.read();
        // Deletion passes the same peer and listen address plus the client address that ConnectAdd
        // wrote into client, so it matches the entry added above.
        ConnectDelete(args[1], "", 0, 0, args[2], client.sClientAddr);
        Stop();
    }
}
