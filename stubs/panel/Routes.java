// Part of the LumaDock panel stand-in: hands every route group to the server.
package panel;

final class Routes {
  private Routes() {}

  static void register(PanelServer server) {
    CoreRoutes.register(server);
    GuideRoutes.register(server);
    SportsRoutes.register(server);
    SpeedRoutes.register(server);
    UpdateRoutes.register(server);
  }
}
