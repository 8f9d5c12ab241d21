package com.valbevan.fusionreactor.capi.ux.toc;

import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EBundleEditions;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EInstanceType;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EPlatformType;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Decides whether a TOC entry shows for a user's role and the licensed platform.
 */
public interface IVisibilityAuthority {

	boolean isVisible( Role role, EPlatformType platform, EBundleEditions edition, EInstanceType instanceType );

	/** Visible to Manager (instance administrator) and above. */
	class InstanceAdministratorRoleMinimum implements IVisibilityAuthority {
		@Override
		public boolean isVisible( Role role, EPlatformType platform, EBundleEditions edition, EInstanceType instanceType ) {
			return role != null && role.isSufficientToAccess( Role.InstanceAdministrator );
		}
	}

	/** Visible to Administrator only. */
	class AdministratorRoleMinimum implements IVisibilityAuthority {
		@Override
		public boolean isVisible( Role role, EPlatformType platform, EBundleEditions edition, EInstanceType instanceType ) {
			return role != null && role.isSufficientToAccess( Role.Administrator );
		}
	}

	/** Visible on an enterprise platform. */
	class EnterpriseEditionAuthority implements IVisibilityAuthority {
		@Override
		public boolean isVisible( Role role, EPlatformType platform, EBundleEditions edition, EInstanceType instanceType ) {
			return platform != null && platform.isEnterprise();
		}
	}

	/** Visible on a FRAM instance only, or with (true) on any other instance only. */
	class FRAMEditionAuthority implements IVisibilityAuthority {
		private final boolean notFram;

		public FRAMEditionAuthority() {
			this( false );
		}

		public FRAMEditionAuthority( boolean notFram ) {
			this.notFram = notFram;
		}

		@Override
		public boolean isVisible( Role role, EPlatformType platform, EBundleEditions edition, EInstanceType instanceType ) {
			return (instanceType == EInstanceType.FRAM) != notFram;
		}
	}

	/** Visible when all of its authorities agree. */
	class CompositeAuthority implements IVisibilityAuthority {
		private final List<IVisibilityAuthority> authorities = new CopyOnWriteArrayList<IVisibilityAuthority>();

		public CompositeAuthority add( IVisibilityAuthority authority ) {
			authorities.add( authority );
			return this;
		}

		@Override
		public boolean isVisible( Role role, EPlatformType platform, EBundleEditions edition, EInstanceType instanceType ) {
			for ( IVisibilityAuthority authority : authorities ) {
				if ( !authority.isVisible( role, platform, edition, instanceType ) ) {
					return false;
				}
			}
			return true;
		}
	}
}
