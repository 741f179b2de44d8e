public class Engine {
    // spark plugs ignite the fuel mixture in the cylinder
    void start() {}
}
