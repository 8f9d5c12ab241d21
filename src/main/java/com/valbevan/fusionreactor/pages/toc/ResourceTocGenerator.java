/*
 * Builds the collapsed "Resources" section of the table of contents, whose items link to memory,
 * garbage collection, JIT, class loading, thread and CPU pages. generateResourceSection creates
 * the section and hands it to generateMemoryGraphs, which appends the items in display order. Most
 * graph items are added only when ThreadMXBeanUtil reports management available, and a few items
 * carry their own visibility authority.
 */
package com.valbevan.fusionreactor.pages.toc;

import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.capi.ux.toc.TOCSection;
import com.valbevan.fusionreactor.core.ThreadMXBeanUtil;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.service.FusionReactorService;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.lang.management.ManagementFactory;

class ResourceTocGenerator
{
	TOCSection generateResourceSection()
	{
		// The section's own link opens the heap graph, the same target as the "Memory Heap" item.
		final TOCSection sctResources = new TOCSection("Resources", "resources", Link.reactorTocCommand("heapGraph",
				"resources"));
		sctResources.setIcon("resources");
		sctResources.setOpenState(false);
		// Visibility of the whole section is decided by an edition authority built with true.
		sctResources.setVisibilityAuthority(new IVisibilityAuthority.FRAMEditionAuthority(true));

		generateMemoryGraphs(sctResources);

		return sctResources;

	}

	private void generateMemoryGraphs(TOCSection sctResources)
	{
		sctResources.add(new TOCItem("Memory Overview", false, Link.reactorTocCommand("memory", "resources"), false));
		sctResources.add(new TOCItem("Memory Heap", false, Link.reactorTocCommand("heapGraph", "resources"), false));

		// Without management support, the section holds only Memory Overview, Memory Heap,
		// Threads, Thread Visualizer, CPU Graph and Resource Settings.
		if (ThreadMXBeanUtil.isManagementAvailable()) {
			sctResources.add(new TOCItem("Memory Non Heap", false, Link.reactorTocCommand("nonHeapGraph", "resources"),
					false));
			sctResources.add(new TOCItem("Memory Heap/Non Heap", false, Link.reactorTocCommand("heapNonHeapGraph",
					"resources"), false));
			sctResources.add(new TOCItem("Memory Spaces", false, Link.reactorTocCommand("mxSpaces", "resources"), false));
			// Buffer Pools has one more gate, JavaUtils.isGtJava(50).
			if (JavaUtils.isGtJava(50)) {
				sctResources.add(new TOCItem("Buffer Pools", false, Link.reactorTocCommand("bufferPoolGraph",
						"resources"), false));
			}
			sctResources.add(new TOCItem("Garbage Collection", false, Link.reactorTocCommand("gctimegraph",
					"resources"), false));
			// JIT Time is added only when a compilation MXBean exists and supports compilation
			// time monitoring. Any exception is logged and only this item is skipped, so the items
			// after it are still added.
			try {
				if (ManagementFactory.getCompilationMXBean() != null &&
						ManagementFactory
								.getCompilationMXBean()
								.isCompilationTimeMonitoringSupported()) {
					// This overload takes an extra parameter string that carries the graph title
					// and the metric name for metGraph.
					sctResources.add(new TOCItem(
							"JIT Time", false,
							Link.reactorTocCommand(
									"metGraph",
									"&title=JIT Time&static=resources&name=/com/valbevan/fusionreactor/jit/time",
									"resources"),
							false));
				}
			} catch (Exception ignored) {
				FusionReactorService.logService.log("JIT information is not available the system will not collect this");
			}
			sctResources.add(new TOCItem("Class Loading", false, Link.reactorTocCommand("classLoading", "resources"),
					false));
			sctResources.add(new TOCItem("Classes", false, Link.reactorTocCommand("classes", "resources"), false));
			sctResources.add(new TOCItem("Thread Activity", false, Link.reactorTocCommand("threadActivity", "resources"),
					false));
			sctResources.add(new TOCItem("Thread State", false, Link.reactorTocCommand("threadStateGraph",
					"&size=60",
					"resources"), false));
		}
		// From here on, items are added whether or not management is available.
		sctResources.add(new TOCItem("Threads", false, Link.reactorTocCommand("threadList", "resources"), false));

		final TOCItem threadVisualiser = new TOCItem("Thread Visualizer", false,
				Link.reactorTocCommand("threadVisualizer", "resources"), false);
		// The visualizer is shown only as its edition authority allows, apart from the
		// section-level check.
		threadVisualiser.setVisibilityAuthority(new IVisibilityAuthority.EnterpriseEditionAuthority());
		sctResources.add(threadVisualiser);
		sctResources.add(new TOCItem("CPU Graph", false, Link.reactorTocCommand("cpuGraph", "resources"), false));
		final TOCItem settings = new TOCItem("Resource Settings", false,
				Link.reactorTocCommand("resourceSettings", "resources"), false);
		// Settings are limited by a minimum role of instance administrator.
		settings.setVisibilityAuthority(new IVisibilityAuthority.InstanceAdministratorRoleMinimum());
		sctResources.add(settings);
	}

}
